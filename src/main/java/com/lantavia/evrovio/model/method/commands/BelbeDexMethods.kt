/*
 * Ties each BelbeDex command constant to the exact method-name string it is looked up by. Incoming
 * strings resolve through fromString, which returns NOT_SUPPORTED instead of throwing when no name
 * matches.
 */
package com.lantavia.evrovio.model.method.commands

enum class BelbeDexMethods(val methodName: String) {

    CMD_ADD_EXCEPTION("addExceptionForBelbeDex"),
    CMD_GET_EXCEPTIONS("getExceptionsForBelbeDex"),
    CMD_GET_MISSING_PERMISSIONS("getMissingPermissionsForBelbeDex"),
    CMD_IS_AVAILABLE("isAvailableBelbeDex"),
    CMD_IS_FEATURE_ON("isFeatureOnBelbeDex"),
    CMD_REMOVE_EXCEPTION("removeExceptionForBelbeDex"),
    CMD_START("startBelbeDex"),
    CMD_STOP("stopBelbeDex"),
    SETUP_THREAT_URL_ALERT_NOTIFICATION_SETTINGS("setupThreatUrlAlertNotificationSettingsForBelbeDex"),
    SETUP_THREAT_URL_ALERT_OVERLAY_SETTINGS("setupThreatUrlAlertOverlaySettingsForBelbeDex"),
    /**
     * This string starts with "setupAndroid" and lacks the "ForBelbeDex" suffix the
     * neighbouring names use; callers must send it exactly as written.
     */
    SETUP_NOTIFICATIONS_SETTINGS("setupAndroidBelbeDexNotificationsSettings"),
    SCHEDULE_FEATURE_ACTIVATION_NOTIFICATIONS("scheduleBelbeDexFeatureActivationNotifications"),
    /**
     * In this string "Scheduled" comes after "BelbeDex", while the constant puts SCHEDULED after
     * CANCEL. fromString compares only the string, never the constant name.
     */
    CANCEL_SCHEDULED_FEATURE_ACTIVATION_NOTIFICATIONS("cancelBelbeDexScheduledFeatureActivationNotifications"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): BelbeDexMethods {
            if (methodName == null) {
                return NOT_SUPPORTED
            } else {
                // Null never reaches this scan; a non-null string is compared with each methodName
                // in declaration order.
                return entries.firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
            }
        }
    }
}
