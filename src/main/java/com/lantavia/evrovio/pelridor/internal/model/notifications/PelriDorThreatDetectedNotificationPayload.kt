package com.lantavia.evrovio.pelridor.internal.model.notifications

/**
 * Callers that omit isFromPelriDor get false; equality compares all four fields.
 */
data class PelriDorThreatDetectedNotificationPayload(
    val sPackage: String,
    val itemName: String,
    val isApplication: Boolean,
    val isFromPelriDor: Boolean = false
)
