package com.lantavia.evrovio.model.method.commands

/**
 * Dart method names of the anti-theft module.
 * Commands are matched on methodName; every repository sees every call on the "evrovio" channel, so
 * the names must not collide with another module's (hence the feature suffixes).
 */
enum class AntiTheftMethods(val methodName: String) {
    GET_MISSING_PERMISSIONS("getMissingPermissionsForAntiTheft"),
    NEED_PERMISSIONS("needPermissionsForAntiTheft"),
    ENABLE_DEVICE_ADMIN("enableDeviceAdmin"),
    DISABLE_DEVICE_ADMIN("disableDeviceAdmin"),
    GET_DEVICE_ADMIN_STATE("getDeviceAdminState"),
    IS_DEVICE_LOCK_SCREEN_SET("isDeviceLockScreenSet"),
    IS_LOCATE_ENABLED("isAntiTheftLocateEnabled"),
    IS_LOCATION_ENABLED("isLocationEnabled"),
    IS_LOCK_ENABLED("isAntiTheftLockEnabled"),
    IS_WIPE_ENABLED("isAntiTheftWipeEnabled"),
    SAVE_LOCATE_STATE("saveAntiTheftLocateState"),
    SAVE_LOCK_STATE("saveAntiTheftLockState"),
    SAVE_WIPE_STATE("saveAntiTheftWipeState"),
    SET_SNAP_PHOTO_STATUS("setAntiTheftSnapPhotoStatus"),
    GET_SNAP_PHOTO_STATUS("getAntiTheftSnapPhotoStatus"),
    SET_UPLOAD_PHOTO_STATUS("setAntiTheftUploadPhotoStatus"),
    GET_UPLOAD_PHOTO_STATUS("getAntiTheftUploadPhotoStatus"),
    DELETE_SAVED_PHOTO("deleteSavedPhotoForAntiTheft"),
    GET_ALL_SAVED_PHOTOS("getAllSavedPhotosForAntiTheft"),
    SET_SCREAM_SOUND_FILE_NAME("setAntiTheftScreamSoundFileName"),
    START_ALERT_SOUND("startAntiTheftAlertSound"),
    STOP_ALERT_SOUND("stopAntiTheftAlertSound"),
    SETUP_ANTI_THEFT_FEATURE_SETTINGS("setupAntiTheftFeatureSettings"),
    SETUP_ANTI_THEFT_NOTIFICATIONS_SETTINGS("setupAntiTheftNotificationsSettings"),
    SCHEDULE_FEATURE_ACTIVATION_NOTIFICATIONS("scheduleAntiTheftFeatureActivationNotifications"),
    CANCEL_SCHEDULED_FEATURE_ACTIVATION_NOTIFICATIONS("cancelAntiTheftScheduledFeatureActivationNotifications"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): AntiTheftMethods =
            entries.firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
    }
}
