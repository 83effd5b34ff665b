/*
 * Contract for handling anti-theft commands, with one method for each ANTITHEFT command type. The
 * commands cover several groups: locate, lock and wipe state queries and saves, current location,
 * remote status get and set, permissions, alert sound, snap-photo and upload settings, saved
 * photos, device admin, the scream sound file name and the lock-screen check. Every method returns
 * Unit.
 */
package com.lantavia.antitheft.sdk.commands

interface CommandsHandler {
    fun sendIsLocateEnabledCommand(cmd: ANTITHEFT.CMD_IS_LOCATE_ENABLED)
    fun sendIsLockEnabledCommand(cmd: ANTITHEFT.CMD_IS_LOCK_ENABLED)
    fun sendIsWipeEnabledCommand(cmd: ANTITHEFT.CMD_IS_WIPE_ENABLED)
    fun sendIsLocationEnabledCommand(cmd: ANTITHEFT.CMD_IS_LOCATION_ENABLED)
    /**
     * Each save method takes its own command type, so locate, lock and wipe state are stored
     * through separate calls.
     */
    fun sendSaveLocateStateCommand(cmd: ANTITHEFT.CMD_SAVE_LOCATE_STATE)
    fun sendSaveLockStateCommand(cmd: ANTITHEFT.CMD_SAVE_LOCK_STATE)
    fun sendSaveWipeStateCommand(cmd: ANTITHEFT.CMD_SAVE_WIPE_STATE)
    fun sendGetCurrentLocationCommand(cmd: ANTITHEFT.CMD_GET_CURRENT_LOCATION)
    fun sendGetRemoteLockStatusCommand(cmd: ANTITHEFT.CMD_GET_REMOTE_LOCK_STATUS)
    fun sendGetRemoteWipeStatusCommand(cmd: ANTITHEFT.CMD_GET_REMOTE_WIPE_STATUS)
    fun sendGetRemoteLocateStatusCommand(cmd: ANTITHEFT.CMD_GET_REMOTE_LOCATE_STATUS)
    /**
     * Unlike the wipe and locate setters, this name has no Command suffix, and implementations
     * must override it under this exact name.
     */
    fun sendSetRemoteLockStatus(cmd: ANTITHEFT.CMD_SET_REMOTE_LOCK_STATUS)
    fun sendSetRemoteWipeStatusCommand(cmd: ANTITHEFT.CMD_SET_REMOTE_WIPE_STATUS)
    fun sendSetRemoteLocateStatusCommand(cmd: ANTITHEFT.CMD_SET_REMOTE_LOCATE_STATUS)
    fun sendNeedPermissionsCommand(cmd: ANTITHEFT.CMD_NEED_PERMISSIONS)
    fun sendGetMissingPermissionsCommand(cmd: ANTITHEFT.CMD_GET_MISSING_PERMISSIONS)
    /**
     * Runs alongside sendGetMissingPermissionsCommand but takes the separate _OLD command type, so
     * implementers must provide both.
     */
    fun sendGetMissingPermissionsCommandOld(cmd: ANTITHEFT.CMD_GET_MISSING_PERMISSIONS_OLD)
    fun sendStartAlertSound(cmd: ANTITHEFT.CMD_START_ALERT_SOUND)
    fun sendStopAlertSound(cmd: ANTITHEFT.CMD_STOP_ALERT_SOUND)
    fun sendSetSnapPhotoStatus(cmd: ANTITHEFT.CMD_SET_SNAP_PHOTO_STATUS)
    fun sendGetSnapPhotoStatus(cmd: ANTITHEFT.CMD_GET_SNAP_PHOTO_STATUS)
    fun sendSetUploadPhotoStatus(cmd: ANTITHEFT.CMD_SET_UPLOAD_PHOTOS_STATUS)
    fun sendGetUploadPhotoStatus(cmd: ANTITHEFT.CMD_GET_UPLOAD_PHOTOS_STATUS)
    fun sendGetAllSavedPhotos(cmd: ANTITHEFT.CMD_GET_ALL_SAVED_PHOTOS)
    fun sendDeleteSavedPhoto(cmd: ANTITHEFT.CMD_DELETE_SAVED_PHOTO)
    fun sendGetDeviceAdminStateCommand(cmd: ANTITHEFT.CMD_GET_DEVICE_ADMIN_STATE)
    fun sendEnableDeviceAdminCommand(cmd: ANTITHEFT.CMD_ENABLE_DEVICE_ADMIN)
    fun sendDisableDeviceAdminCommand(cmd: ANTITHEFT.CMD_DISABLE_DEVICE_ADMIN)
    fun sendSetScreamSoundFileNameCommand(cmd: ANTITHEFT.CMD_SET_SCREAM_SOUND_FILE_NAME)
    fun sendIsDeviceLockScreenSetCommand(cmd: ANTITHEFT.CMD_IS_DEVICE_LOCK_SCREEN_SET)
}
