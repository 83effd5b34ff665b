package com.lantavia.zenlavex.sdk.commands

import com.lantavia.evrovio.sdk.core.Commands
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.core.ModuleState
import com.lantavia.evrovio.sdk.core.ServerError

/**
 * Base of all ZenlaVex commands; E is the success payload, and both results and errors are
 * delivered through cmdCallback.
 */
open class SCAM_ALERT<E>(
    val cmdCallback: (EvroVioResponse<E, ZenlaVexError>) -> Unit
) : Commands() {

    override val features: List<String>
        get() = listOf("scam_alert")
    /**
     * Read from CommandsHandlerImpl on every access, so these reflect the current state rather
     * than a snapshot.
     */
    override val moduleState: ModuleState?
        get() = CommandsHandlerImpl.zenlaVexState
    override fun isModuleSet(): Boolean = CommandsHandlerImpl.isModuleInitialized

    /**
     * Command to check if ZenlaVex is available
     */
    class CMD_IS_AVAILABLE(
        val callback: (EvroVioResponse<Boolean, ZenlaVexError>) -> Unit
    ) : SCAM_ALERT<Boolean>(callback)

    /**
     * Command for fetching missing ZenlaVex permissions
     */
    class CMD_GET_MISSING_PERMISSIONS(
        val callback: (EvroVioResponse<List<ZenlaVexPermission>, ZenlaVexError>) -> Unit
    ) : SCAM_ALERT<List<ZenlaVexPermission>>(callback)

    /**
     * Command for fetching status of Notification scanning
     */
    class CMD_GET_NOTIFICATION_SCAN_STATUS(
        val callback: (EvroVioResponse<Boolean, ZenlaVexError>) -> Unit
    ) : SCAM_ALERT<Boolean>(callback)

    /**
     * Command for fetching status of SMS scanning
     */
    class CMD_GET_SMS_SCAN_STATUS(
        val callback: (EvroVioResponse<Boolean, ZenlaVexError>) -> Unit
    ) : SCAM_ALERT<Boolean>(callback)

    /**
     * Command for changing status of SMS scanning
     */
    class CMD_SET_SMS_SCAN_STATUS(
        val status: Boolean,
        val callback: (EvroVioResponse<Unit, ZenlaVexError>) -> Unit
    ) : SCAM_ALERT<Unit>(callback)

    /**
     * Command for changing status of Notification scanning
     */
    class CMD_SET_NOTIFICATION_SCAN_STATUS(
        val status: Boolean,
        val callback: (EvroVioResponse<Unit, ZenlaVexError>) -> Unit
    ) : SCAM_ALERT<Unit>(callback)

    /**
     * Event for detecting scam in Sms message
     */
    class EVT_ON_SMS_ALERT(
        val alert: SMSAlert
    ) : Events()

    /**
     * Event for detecting scam in Notification
     */
    class EVT_ON_NOTIFICATION_ALERT(
        val alert: NotificationAlert
    ) : Events()

    override fun execute() {
        if (hasFeatures()) {
            // Only commands whose features are available reach the handler.
            CommandsHandlerImpl.sendZenlaVexCommand(this)
        } else {
            // Without the feature the caller still gets an answer: a NoSubscription error, logged
            // and passed to its callback.
            val e = EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoSubscription))
            log(e)
            // Server errors are typed with the base error class; the callback takes the module's.
            @Suppress("UNCHECKED_CAST")
            cmdCallback.invoke(e as EvroVioResponse<E, ZenlaVexError>)
        }
    }

    /**
     * Wraps the error so callers receive it on the same callback as results.
     */
    override fun sendCallbackError(error: EvroVioResponseError<out EvroVioError>) {
        @Suppress("UNCHECKED_CAST")
        cmdCallback.invoke(EvroVioResponse.Error(error as EvroVioResponseError<ZenlaVexError>))
    }

}
