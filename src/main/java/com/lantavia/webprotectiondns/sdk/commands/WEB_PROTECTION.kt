/*
 * Models each web protection request as a command object that holds its parameters and a callback
 * typed to its result. It also defines two event types. execute either answers at once with a
 * NoSubscription error when hasFeatures() is false or hands the whole command to
 * CommandsHandlerImpl.sendWPCommand. Later failures arrive through sendCallbackError into the same
 * callback. Module state and readiness come from CommandsHandlerImpl, which every command shares.
 */
package com.lantavia.webprotectiondns.sdk.commands

import android.app.Activity
import com.lantavia.evrovio.sdk.core.Commands
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.core.ModuleState
import com.lantavia.evrovio.sdk.core.ServerError
import app.diagnostics.SdkLogger
import org.json.JSONObject

/**
 * Base for every web protection command. Each nested class fixes T, so its callback receives that
 * typed result or a FentaRelError.
 */
open class WEB_PROTECTION<T>(val cmdCallback: (result: EvroVioResponse<T, FentaRelError>) -> Unit) :
    Commands() {

    /**
     * Passing callback to the superclass makes it cmdCallback, so execute and sendCallbackError
     * can reach it without knowing which subclass they are in.
     */
    class CMD_PROFILE_INSTALLED(val callback: (EvroVioResponse<Boolean, FentaRelError>) -> Unit) :
        WEB_PROTECTION<Boolean>(callback)

    class CMD_REQUEST_VPN_PERMISSION(
        val activity: Activity, val callback: (EvroVioResponse<Unit, FentaRelError>) -> Unit
    ) : WEB_PROTECTION<Unit>(callback)

    class CMD_ADD_WHITELIST_DOMAINS(
        val domains: Set<WhitelistedDomain>, val callback: (EvroVioResponse<Unit, FentaRelError>) -> Unit
    ) : WEB_PROTECTION<Unit>(callback)

    /**
     * Adding takes WhitelistedDomain values, but removal takes plain strings.
     */
    class CMD_REMOVE_WHITELIST_DOMAINS(
        val domains: Set<String>, val callback: (EvroVioResponse<Unit, FentaRelError>) -> Unit
    ) : WEB_PROTECTION<Unit>(callback)

    class CMD_GET_WHITELIST_DOMAINS(val callback: (EvroVioResponse<Set<WhitelistedDomain>, FentaRelError>) -> Unit) :
        WEB_PROTECTION<Set<WhitelistedDomain>>(callback)

    class CMD_ADD_EXCLUDED_APPS(
        val excludedApps: Set<String>, val callback: (EvroVioResponse<Unit, FentaRelError>) -> Unit
    ) : WEB_PROTECTION<Unit>(callback)

    class CMD_REMOVE_EXCLUDED_APPS(
        val excludedApps: Set<String>, val callback: (EvroVioResponse<Unit, FentaRelError>) -> Unit
    ) : WEB_PROTECTION<Unit>(callback)

    class CMD_GET_EXCLUDED_APPS(val callback: (EvroVioResponse<Set<String>, FentaRelError>) -> Unit) :
        WEB_PROTECTION<Set<String>>(callback)

    /**
     * This class passes seconds on without any range check.
     */
    class CMD_PAUSE_PROTECTION(
        val seconds: Long, val callback: (EvroVioResponse<PauseStatus, FentaRelError>) -> Unit
    ) : WEB_PROTECTION<PauseStatus>(callback)

    class CMD_START_PROTECTION(val callback: (EvroVioResponse<Unit, FentaRelError>) -> Unit) :
        WEB_PROTECTION<Unit>(callback)

    class CMD_STOP_PROTECTION(val callback: (EvroVioResponse<Unit, FentaRelError>) -> Unit) :
        WEB_PROTECTION<Unit>(callback)

    class CMD_GET_STATUS(val callback: (EvroVioResponse<TunnelStatus, FentaRelError>) -> Unit) :
        WEB_PROTECTION<TunnelStatus>(callback)

    class CMD_GET_THREATS @JvmOverloads constructor(
        val fromDate: String? = null,
        val toDate: String? = null,
        val count: Int = 20,
        val callback: (EvroVioResponse<JSONObject, FentaRelError>) -> Unit
    ) : WEB_PROTECTION<JSONObject>(callback)

    class CMD_GET_SCAN_REPORT(
        val fromDate: String, val toDate: String,
        val callback: (EvroVioResponse<JSONObject, FentaRelError>) -> Unit
    ) : WEB_PROTECTION<JSONObject>(callback)

    /**
     * Java callers may pass only (date, callback), and count then defaults to 10.
     */
    class CMD_GET_TOP_CATEGORIES @JvmOverloads constructor(
        val date: String,
        val count: Int = 10,
        val callback: (EvroVioResponse<JSONObject, FentaRelError>) -> Unit
    ) : WEB_PROTECTION<JSONObject>(callback)

    /**
     * Events carry no callback and extend Events rather than WEB_PROTECTION, so execute and the
     * subscription gate never apply to them.
     */
    class EVT_DOMAIN_BLOCKED(val domain: String, val threats: List<String>) : Events()
    class EVT_ON_STATUS_CHANGE(val status: TunnelStatus) : Events()

    override fun execute() {
        if (!hasFeatures()) {
            SdkLogger.errorWithTag("FentaRel", "No subscription for command: ${javaClass.name}")
            // The error reports NoSubscription as a server error, not as a FentaRelError.
            @Suppress("UNCHECKED_CAST")
            val error: EvroVioResponse<T, FentaRelError> = EvroVioResponse.Error(
                EvroVioResponseError.Server(ServerError.NoSubscription) as EvroVioResponseError<FentaRelError>
            )
            // The error is logged before the callback runs, so it is recorded even if the callback
            // throws.
            log(error)
            cmdCallback.invoke(error)
            // Returning here keeps a command without the needed features from ever reaching the
            // handler.
            return
        }
        // The command object goes as a whole, so the handler gets its parameters and its callback
        // together.
        CommandsHandlerImpl.sendWPCommand(this)
    }

    /**
     * The cast is unchecked because of generic erasure, so an error of any EvroVioError subtype
     * passes through without a runtime type check.
     */
    override fun sendCallbackError(error: EvroVioResponseError<out EvroVioError>) {
        // Errors routed to a web protection command are delivered through its typed callback
        @Suppress("UNCHECKED_CAST")
        cmdCallback.invoke(EvroVioResponse.Error(error as EvroVioResponseError<FentaRelError>))
    }

    /**
     * A new list is built on every read, and no nested command overrides it, so all of them share
     * these three names.
     */
    override val features: List<String>
        get() = listOf("security", "ncc_lite", "ncc_full")

    /**
     * The state is read from the shared handler on each access, so every command instance sees the
     * same value.
     */
    override val moduleState: ModuleState?
        get() = CommandsHandlerImpl.fentaRelModuleState

    /**
     * Readiness is likewise delegated to the shared handler rather than kept per command.
     */
    override fun isModuleSet() = CommandsHandlerImpl.isModuleInitialized()
}
