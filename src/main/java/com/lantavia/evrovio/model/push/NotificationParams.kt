package com.lantavia.evrovio.model.push

import json.JsonName

/**
 * Type, subtype and data are required, unlike the nullable EventParams fields.
 */
data class NotificationParams(
    @JsonName(name = "notification_type")
    val notificationType: String,
    @JsonName(name = "notification_subtype")
    val notificationSubtype: String,
    val data: Data,
)
