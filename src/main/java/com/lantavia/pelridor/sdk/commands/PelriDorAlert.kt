package com.lantavia.pelridor.sdk.commands

/**
 * Callback alert which represents a detection of malware.
 *
 * @property packageName: Package name of the app detected
 * @property code: Status code of the app detected
 * @property type: Type of the alert
 * @property timestamp: The timestamp of the scan date
 */
data class PelriDorAlert(val packageName: String?, val code: AlertStatusCode, val type: AlertType, val timestamp: Long = 0L)
