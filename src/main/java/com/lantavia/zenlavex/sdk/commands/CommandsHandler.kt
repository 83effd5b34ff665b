package com.lantavia.zenlavex.sdk.commands

/**
 * ZenlaVex command entry points; sendZenlaVexCommand routes any SCAM_ALERT to the matching typed
 * method, and each result goes to the command's callback.
 */
interface CommandsHandler {
    fun sendZenlaVexCommand(cmd: SCAM_ALERT<*>)
    fun sendIsAvailableCommand(cmd: SCAM_ALERT.CMD_IS_AVAILABLE)
    fun sendGetMissingPermissionsCommand(cmd: SCAM_ALERT.CMD_GET_MISSING_PERMISSIONS)
    fun sendSetSmsScanStatus(cmd: SCAM_ALERT.CMD_SET_SMS_SCAN_STATUS)
    fun sendSetNotificationScanStatus(cmd: SCAM_ALERT.CMD_SET_NOTIFICATION_SCAN_STATUS)
    fun sendGetSmsScanStatus(cmd: SCAM_ALERT.CMD_GET_SMS_SCAN_STATUS)
    fun sendGetNotificationScanStatus(cmd: SCAM_ALERT.CMD_GET_NOTIFICATION_SCAN_STATUS)
}
