/*
 * Declares one handler for each AppLock command. Each handler takes its own APP_LOCK command type
 * and returns Unit, so no result comes back as a return value. Being internal, the interface is
 * visible only inside its module, and its implementations see every command through these typed
 * entry points.
 */
package com.lantavia.applock.sdk.commands

internal interface CommandsHandler {
    fun lockApp(cmd: APP_LOCK.CMD_LOCK_APP)
    fun unlockApp(cmd: APP_LOCK.CMD_UNLOCK_APP)
    /**
     * Settings come as set/get pairs, as with lock mode here. Biometrics, upload photos, snap
     * photo, random keyboard, smart WiFi and smart Bluetooth below follow the same pattern.
     */
    fun setLockMode(cmd: APP_LOCK.CMD_SET_LOCK_MODE)
    fun getLockMode(cmd: APP_LOCK.CMD_GET_LOCK_MODE)
    fun getAllApps(cmd: APP_LOCK.CMD_GET_ALL_APPS)
    fun setPIN(cmd: APP_LOCK.CMD_SET_PIN)
    fun isPINSet(cmd: APP_LOCK.CMD_IS_PIN_SET)
    fun setUseBiometrics(cmd: APP_LOCK.CMD_SET_USE_BIOMETRICS)
    fun getUseBiometrics(cmd: APP_LOCK.CMD_GET_USE_BIOMETRICS)
    fun isAnyAppLocked(cmd: APP_LOCK.CMD_IS_ANY_APP_LOCKED)
    fun getUploadPhotosStatus(cmd: APP_LOCK.CMD_GET_UPLOAD_PHOTOS_STATUS)
    fun setUploadPhotosStatus(cmd: APP_LOCK.CMD_SET_UPLOAD_PHOTOS_STATUS)
    fun setSnapPhotoStatus(cmd: APP_LOCK.CMD_SET_SNAP_PHOTO_STATUS)
    fun getSnapPhotoStatus(cmd: APP_LOCK.CMD_GET_SNAP_PHOTO_STATUS)
    fun getAllSavedPhotos(cmd: APP_LOCK.CMD_GET_ALL_SAVED_PHOTOS)
    fun deleteSavedPhoto(cmd: APP_LOCK.CMD_DELETE_SAVED_PHOTO)
    fun setUseRandomKeyboardStatus(cmd: APP_LOCK.CMD_SET_USE_RANDOM_KEYBOARD_STATUS)
    fun getUseRandomKeyboardStatus(cmd: APP_LOCK.CMD_GET_USE_RANDOM_KEYBOARD_STATUS)
    /**
     * Some WiFi commands act on the currently connected network; addTrustedWifi, removeTrustedWifi
     * and getTrustedWifis work on the trusted list as a whole.
     */
    fun getCurrentWifiSSID(cmd: APP_LOCK.CMD_GET_CURRENT_WIFI_SSID)
    fun isCurrentWifiTrusted(cmd: APP_LOCK.CMD_IS_CURRENT_WIFI_TRUSTED)
    fun addCurrentWifiTrusted(cmd: APP_LOCK.CMD_ADD_CURRENT_WIFI_TRUSTED)
    fun removeCurrentWifiTrusted(cmd: APP_LOCK.CMD_REMOVE_CURRENT_WIFI_TRUSTED)
    fun setSmartWifiStatus(cmd: APP_LOCK.CMD_SET_SMART_WIFI_STATUS)
    fun getSmartWifiStatus(cmd: APP_LOCK.CMD_GET_SMART_WIFI_STATUS)
    fun getTrustedWifis(cmd: APP_LOCK.CMD_GET_TRUSTED_WIFIS)
    fun addTrustedWifi(cmd: APP_LOCK.CMD_ADD_TRUSTED_WIFI)
    fun removeTrustedWifi(cmd: APP_LOCK.CMD_REMOVE_TRUSTED_WIFI)
    fun getMissingPermissions(cmd: APP_LOCK.CMD_GET_MISSING_PERMISSIONS)
    fun requestIgnoreBatteryOptimizations(cmd: APP_LOCK.CMD_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
    /**
     * Bluetooth trust follows the same add and remove pattern as the general WiFi trusted list,
     * with its own status pair.
     */
    fun getBluetoothDevices(cmd: APP_LOCK.CMD_GET_BLUETOOTH_DEVICES)
    fun addTrustedBluetoothDevice(cmd: APP_LOCK.CMD_ADD_TRUSTED_BLUETOOTH_DEVICE)
    fun removeTrustedBluetoothDevice(cmd: APP_LOCK.CMD_REMOVE_TRUSTED_BLUETOOTH_DEVICE)
    fun setSmartBluetoothStatus(cmd: APP_LOCK.CMD_SET_SMART_BLUETOOTH_STATUS)
    fun getSmartBluetoothStatus(cmd: APP_LOCK.CMD_GET_SMART_BLUETOOTH_STATUS)
}
