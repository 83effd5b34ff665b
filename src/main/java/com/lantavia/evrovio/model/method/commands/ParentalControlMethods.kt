/*
 * Maps strings to constants with the same exact, null-tolerant lookup as the sibling enums.
 * Several strings carry an "Android" or "Parental" suffix that the constant names omit. For
 * instance, GET_REQUIREMENTS_STATUS matches only "getRequirementsStatusAndroid", so callers must
 * send the suffixed form.
 */
package com.lantavia.evrovio.model.method.commands

enum class ParentalControlMethods(private val methodName: String) {

    /**
     * These profile strings have no suffix. ManagementMethods uses the same stems with
     * "ForManagement", so the two enums never claim the same input.
     */
    GET_PROFILES("getProfiles"),
    GET_PROFILE("getProfile"),
    CREATE_PROFILE("createProfile"),
    UPDATE_PROFILE("updateProfile"),
    DELETE_PROFILE("deleteProfile"),
    SET_ACTIVE_PROFILE("setActiveProfile"),
    GET_ACTIVE_PROFILE("getActiveProfile"),
    GET_PROFILE_DAILY_REPORT("getProfileDailyReport"),
    START_REPORTING("startReporting"),
    STOP_REPORTING("stopReporting"),
    REQUEST_EXTRA_TIME("requestExtraTime"),
    GET_PIN("getPin"),
    SETUP_TIME_NOTIFICATIONS_SETTINGS("setupAndroidParentalTimeNotificationsSettings"),
    /**
     * The suffixed string differs from the VPN-permission strings in VpnMethods and
     * FentaRelMethods.
     */
    REQUEST_VPN_PERMISSION("requestVpnPermissionForParental"),
    REQUEST_DEVICE_ADMIN("requestDeviceAdminParental"),
    GET_DEVICE_ADMIN_STATE("getDeviceAdminStateParental"),
    GET_REQUIREMENTS_STATUS("getRequirementsStatusAndroid"),
    CMD_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS("requestIgnoreBatteryOptimizationsAndroid"),

    NOT_SUPPORTED("NOT_SUPPORTED"),
    ;

    fun getMethodName(): String = methodName

    companion object {
        fun fromString(methodName: String?): ParentalControlMethods {
            if (methodName != null) {
                return entries.find { it.getMethodName() == methodName } ?: NOT_SUPPORTED
            }
            return NOT_SUPPORTED
        }
    }
}
