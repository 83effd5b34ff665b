/*
 * Binds each PelriDor command constant to the method-name string that fromString compares against,
 * resolving null or unknown names to NOT_SUPPORTED instead of throwing.
 */
package com.lantavia.evrovio.model.method.commands

enum class PelriDorMethods(val methodName: String) {

    CMD_ADD_EXCEPTION("addExceptionForPelriDor"),
    CMD_GET_EXCEPTIONS("getExceptionsForPelriDor"),
    CMD_GET_MISSING_PERMISSIONS("getMissingPermissionsForPelriDor"),
    CMD_IS_AVAILABLE("isAvailablePelriDor"),
    CMD_IS_FEATURE_ON("isFeatureOnPelriDor"),
    CMD_REMOVE_EXCEPTION("removeExceptionForPelriDor"),
    CMD_ENABLE("enablePelriDor"),
    CMD_DISABLE("disablePelriDor"),
    /**
     * These two settings strings use "ThreatsDetected" and "EventOverlay" without the AppAnomaly
     * part of the constant names, so callers must send the strings exactly as written here.
     */
    SETUP_APP_ANOMALY_THREATS_DETECTED_NOTIFICATIONS_SETTINGS("setupPelriDorThreatsDetectedNotificationsSettings"),
    SETUP_APP_ANOMALY_EVENT_OVERLAY_SETTINGS("setupPelriDorEventOverlaySettings"),
    NOT_SUPPORTED("NOT_SUPPORTED");


    companion object {
        fun fromString(methodName: String?): PelriDorMethods {
            if (methodName == null) {
                return NOT_SUPPORTED
            } else {
                return entries.firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
            }
        }
    }
}
