/*
 * Models app anomaly requests as commands, and each nested subclass fixes the result type T of its
 * callback. execute forwards the command to CommandsHandlerImpl when hasFeatures() holds;
 * otherwise it answers at once with a NoSubscription error. Module state, initialization and the
 * required feature list come from CommandsHandlerImpl or are fixed here, so subclasses add only
 * their callback and any arguments.
 */
package com.lantavia.pelridor.sdk.commands

import com.lantavia.evrovio.sdk.core.Commands
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.core.ModuleState
import com.lantavia.evrovio.sdk.core.ServerError

/**
 * Check PelriDor functionalities.
 */
open class APP_ANOMALY <T>(val cmdCallback: (EvroVioResponse<T, PelriDorError>) -> Unit) : Commands() {
    /**
     * The cast is unchecked because generics are erased, so a server error reaches a callback
     * typed for PelriDorError without any runtime check.
     */
    @Suppress("UNCHECKED_CAST")
    override fun execute() {
        if (hasFeatures()) CommandsHandlerImpl.sendPelriDorCommand(this)
        // The error reports NoSubscription as a server error, not as a PelriDorError.
        else cmdCallback(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoSubscription) as EvroVioResponseError<PelriDorError>).also { log(it) })
    }

    override val moduleState: ModuleState?
        get() = CommandsHandlerImpl.pelriDorState

    override fun isModuleSet(): Boolean = CommandsHandlerImpl.isModuleInitialized

    override val features: List<String>
        get() = listOf("app_anomaly")

    /**
     * Errors from the command pipeline are narrowed to PelriDorError in the same unchecked way, so
     * other EvroVioError kinds can still reach the callback at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    override fun sendCallbackError(error: EvroVioResponseError<out EvroVioError>) =
        cmdCallback(EvroVioResponse.Error(error as EvroVioResponseError<PelriDorError>))

    /**
     * This is an event, not a command: it carries one alert and has no callback.
     */
    internal class EVT_ALERT(val alert: PelriDorAlert): Events()

    /**
     * Each subclass passes its own callback up, so cmdCallback and callback are the same function.
     */
    class CMD_ENABLE(val callback: (EvroVioResponse<Unit, PelriDorError>) -> Unit) : APP_ANOMALY<Unit>(callback)

    class CMD_DISABLE(val callback: (EvroVioResponse<Unit, PelriDorError>) -> Unit) :
        APP_ANOMALY<Unit>(callback)

    class CMD_IS_AVAILABLE(val callback: (EvroVioResponse<Boolean, PelriDorError>) -> Unit) :
        APP_ANOMALY<Boolean>(callback)

    class CMD_IS_FEATURE_ON(val callback: (EvroVioResponse<Boolean, PelriDorError>) -> Unit) :
        APP_ANOMALY<Boolean>(callback)

    /**
     * Returns a list of the permissions App Anomaly is missing.
     */
    class CMD_GET_MISSING_PERMISSIONS(val callback: (EvroVioResponse<List<PelriDorPermission>, PelriDorError>) -> Unit) :
        APP_ANOMALY<List<PelriDorPermission>>(callback)

    class CMD_GET_EXCEPTIONS(val callback: (EvroVioResponse<List<String>, PelriDorError>) -> Unit) :
        APP_ANOMALY<List<String>>(callback)

    /**
     * packageName is carried as given, and nothing here rejects an empty value.
     */
    class CMD_ADD_EXCEPTION(val packageName: String, val callback: (EvroVioResponse<Unit, PelriDorError>) -> Unit) :
        APP_ANOMALY<Unit>(callback)

    class CMD_REMOVE_EXCEPTION(val packageName: String, val callback: (EvroVioResponse<Unit, PelriDorError>) -> Unit) :
        APP_ANOMALY<Unit>(callback)
}
