package services

import app.resources.AntimalwareClient
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.zenlavex.sdk.commands.SCAM_ALERT
import com.lantavia.zenlavex.sdk.commands.ZenlaVexError
import com.lantavia.zenlavex.sdk.commands.ZenlaVexPermission

/**
 * Each method wraps one SCAM_ALERT command and passes it to AntimalwareClient.execute. The
 * command's response, whether success or ZenlaVexError, reaches onResult unchanged.
 */
object ScamAlertService {
    fun getMissingPermissions(onResult: (EvroVioResponse<List<ZenlaVexPermission>, ZenlaVexError>) -> Unit) {
        AntimalwareClient.execute(
            SCAM_ALERT.CMD_GET_MISSING_PERMISSIONS { onResult(it) })
    }

    fun getNotificationScanStatus(onResult: (EvroVioResponse<Boolean, ZenlaVexError>) -> Unit) {
        AntimalwareClient.execute(
            SCAM_ALERT.CMD_GET_NOTIFICATION_SCAN_STATUS { onResult(it) })
    }

    fun getSmsScanStatus(onResult: (EvroVioResponse<Boolean, ZenlaVexError>) -> Unit) {
        AntimalwareClient.execute(
            SCAM_ALERT.CMD_GET_SMS_SCAN_STATUS { onResult(it) })
    }

    fun setNotificationScanStatus(status: Boolean, onResult: (EvroVioResponse<Unit, ZenlaVexError>) -> Unit) {
        AntimalwareClient.execute(
            SCAM_ALERT.CMD_SET_NOTIFICATION_SCAN_STATUS(status) { onResult(it) })
    }

    fun setSmsScanStatus(status: Boolean, onResult: (EvroVioResponse<Unit, ZenlaVexError>) -> Unit) {
        AntimalwareClient.execute(
            SCAM_ALERT.CMD_SET_SMS_SCAN_STATUS(status) { onResult(it) })
    }
}
