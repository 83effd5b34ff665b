/*
 * Maps strings to constants by exact, case-sensitive comparison, with NOT_SUPPORTED as the result
 * for null or unmatched input. Some strings embed "ZenlaVex" or "Android", while others, such as
 * the scan-status getters and setters, carry no suffix. Each must therefore be sent exactly as
 * declared.
 */
package com.lantavia.evrovio.model.method.commands

enum class ZenlaVexMethods(private val methodName: String) {

    GET_MISSING_PERMISSIONS("getMissingPermissionsForZenlaVex"),
    GET_NOTIFICATION_SCAN_STATUS("getNotificationScanStatus"),
    GET_SMS_SCAN_STATUS("getSmsScanStatus"),
    SET_NOTIFICATION_SCAN_STATUS("setNotificationScanStatus"),
    SET_SMS_SCAN_STATUS("setSmsScanStatus"),
    SETUP_THREAT_URL_ALERT_NOTIFICATION_SETTINGS("setupThreatUrlAlertNotificationSettingsForZenlaVex"),
    SETUP_THREAT_URL_ALERT_OVERLAY_SETTINGS("setupThreatUrlAlertOverlaySettingsForZenlaVex"),
    HAS_SMS_PERMISSION_IN_MANIFEST("hasSmsPermissionInManifest"),
    SETUP_NOTIFICATIONS_SETTINGS("setupAndroidZenlaVexNotificationsSettings"),
    SCHEDULE_FEATURE_ACTIVATION_NOTIFICATIONS("scheduleZenlaVexFeatureActivationNotifications"),
    CANCEL_SCHEDULED_FEATURE_ACTIVATION_NOTIFICATIONS("cancelZenlaVexScheduledFeatureActivationNotifications"),

    NOT_SUPPORTED("NOT_SUPPORTED"),
    ;

    fun getMethodName(): String = methodName

    companion object {
        fun fromString(methodName: String?): ZenlaVexMethods {
            // The null branch returns the same fallback the scan would reach, but skips the
            // comparisons.
            if (methodName != null) {
                return entries.find { it.getMethodName() == methodName } ?: NOT_SUPPORTED
            }
            return NOT_SUPPORTED
        }
    }

}
