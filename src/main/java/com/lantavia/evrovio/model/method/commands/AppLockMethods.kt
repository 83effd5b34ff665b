/*
 * Maps a method-name string onto one of the app-lock commands, with each constant carrying the
 * exact string it answers to. Lookup goes through fromString, which falls back to NOT_SUPPORTED,
 * so a caller can branch on the enum with a when expression and send anything unmatched to one
 * default branch.
 */
package com.lantavia.evrovio.model.method.commands

enum class AppLockMethods(val methodName: String) {

    GET_MISSING_PERMISSIONS("getMissingPermissionsForAppLock"),
    SET_PIN("setPin"),
    IS_PIN_SET("isPinSet"),
    SET_USE_BIOMETRICS("setUseBiometrics"),
    GET_USE_BIOMETRICS("getUseBiometrics"),
    SET_SNAP_PHOTO_STATUS("setAppLockSnapPhotoStatus"),
    GET_SNAP_PHOTO_STATUS("getAppLockSnapPhotoStatus"),
    SET_UPLOAD_PHOTO_STATUS("setAppLockUploadPhotoStatus"),
    GET_UPLOAD_PHOTO_STATUS("getAppLockUploadPhotoStatus"),
    DELETE_SAVED_PHOTO("deleteSavedPhotoForAppLock"),
    GET_ALL_SAVED_PHOTOS("getAllSavedPhotosForAppLock"),
    LOCK_APP("lockApp"),
    UNLOCK_APP("unlockApp"),
    IS_ANY_APP_LOCKED("isAnyAppLocked"),
    GET_ALL_APPS("getAllApps"),
    SET_LOCK_MODE("setLockMode"),
    GET_LOCK_MODE("getLockMode"),
    SET_USE_RANDOM_KEYBOARD_STATUS("setUseRandomKeyboardStatus"),
    GET_USE_RANDOM_KEYBOARD_STATUS("getUseRandomKeyboardStatus"),
    SET_SMART_WIFI_STATUS("setSmartWifiStatus"),
    GET_SMART_WIFI_STATUS("getSmartWifiStatus"),
    IS_CURRENT_WIFI_TRUSTED("isCurrentWifiTrusted"),
    ADD_CURRENT_WIFI_TRUSTED("addCurrentWifiTrusted"),
    REMOVE_CURRENT_WIFI_TRUSTED("removeCurrentWifiTrusted"),
    GET_CURRENT_WIFI_SSID("getCurrentWifiSsid"),
    ADD_TRUSTED_WIFI("addTrustedWifi"),
    REMOVE_TRUSTED_WIFI("removeTrustedWifi"),
    GET_TRUSTED_WIFIS("getTrustedWifis"),
    SETUP_APP_LOCK_NOTIFICATIONS_SETTINGS("setupAndroidAppLockNotificationsSettings"),
    ADD_TRUSTED_BLUETOOTH_DEVICE("addTrustedBluetoothDevice"),
    GET_BLUETOOTH_DEVICES("getBluetoothDevices"),
    GET_SMART_BLUETOOTH_STATUS("getSmartBluetoothStatus"),
    REMOVE_TRUSTED_BLUETOOTH_DEVICE("removeTrustedBluetoothDevice"),
    SET_SMART_BLUETOOTH_STATUS("setSmartBluetoothStatus"),
    /**
     * This is the fallback for null or unmatched names. Its own string also matches it, so
     * fromString("NOT_SUPPORTED") yields the same constant as an unknown name does.
     */
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): AppLockMethods {
            if (methodName == null) {
                return NOT_SUPPORTED
            } else {
                // Scans entries in declaration order with case-sensitive equality: "lockApp" gives
                // LOCK_APP, but "LockApp" gives NOT_SUPPORTED. If two constants shared a string,
                // the earlier one would win.
                return entries.firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
            }
        }
    }
}
