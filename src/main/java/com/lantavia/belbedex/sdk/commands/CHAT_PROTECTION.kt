/*
 * Defines the chat protection command family, where each nested CMD_ class fixes the result type T
 * and hands its callback up as cmdCallback. Calling execute either answers at once with a logged
 * NoSubscription server error when hasFeatures() is false, or passes the command to
 * CommandsHandlerImpl. The EVT_ classes are event payloads, and module state is read from
 * CommandsHandlerImpl.
 */
package com.lantavia.belbedex.sdk.commands

import com.lantavia.evrovio.sdk.core.Commands
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.core.ModuleState
import com.lantavia.evrovio.sdk.core.ServerError

/**
 * T is the success payload type, so the single cmdCallback field lets execute and
 * sendCallbackError answer any subclass.
 */
open class CHAT_PROTECTION<T> constructor(
    val cmdCallback: (EvroVioResponse<T, BelbeDexError>) -> Unit
) : Commands() {

    class EVT_CHAT_ALERT(val alert: ChatAlert) : Events()
    /**
     * Unlike ChatAlert, the category here is a nullable String rather than AppCategory.
     */
    class EVT_SOCIAL_APP_PROTECTED(val packageName: String, val appCategory: String?) : Events()

    class CMD_IS_AVAILABLE(
        val callback: (EvroVioResponse<Boolean, BelbeDexError>) -> Unit
    ) : CHAT_PROTECTION<Boolean>(callback)

    class CMD_IS_FEATURE_ON(
        val callback: (EvroVioResponse<Boolean, BelbeDexError>) -> Unit
    ) : CHAT_PROTECTION<Boolean>(callback)

    class CMD_START(
        val callback: (EvroVioResponse<Unit, BelbeDexError>) -> Unit
    ) : CHAT_PROTECTION<Unit>(callback)

    class CMD_STOP(
        val callback: (EvroVioResponse<Unit, BelbeDexError>) -> Unit
    ) : CHAT_PROTECTION<Unit>(callback)

    class CMD_ADD_EXCEPTION(
        val url: String,
        val callback: (EvroVioResponse<Unit, BelbeDexError>) -> Unit
    ) : CHAT_PROTECTION<Unit>(callback)

    class CMD_REMOVE_EXCEPTION(
        val url: String,
        val callback: (EvroVioResponse<Unit, BelbeDexError>) -> Unit
    ) : CHAT_PROTECTION<Unit>(callback)

    class CMD_GET_EXCEPTIONS(
        val callback: (EvroVioResponse<List<String>, BelbeDexError>) -> Unit
    ) : CHAT_PROTECTION<List<String>>(callback)

    class CMD_GET_MISSING_PERMISSIONS(
        val callback: (EvroVioResponse<List<BelbeDexPermission>, BelbeDexError>) -> Unit
    ) : CHAT_PROTECTION<List<BelbeDexPermission>>(callback)

    @Suppress("UNCHECKED_CAST")
    override fun execute() {
        when {
            !hasFeatures() -> {
                // The cast only narrows the error's type parameter, and with erased generics it is
                // not checked at runtime.
                val err = EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoSubscription) as EvroVioResponseError<BelbeDexError>)
                log(err)
                cmdCallback.invoke(err)
            }
            else -> CommandsHandlerImpl.sendBelbeDexCommand(this)
        }
    }

    /**
     * No subclass overrides this, so every command declares the same single feature.
     */
    override val features: List<String>
        get() = listOf("chat_protection")

    /**
     * Both members read CommandsHandlerImpl on each access, so they show the current module status
     * rather than a value fixed when the command was built.
     */
    override val moduleState: ModuleState?
        get() = CommandsHandlerImpl.belbeDexState

    override fun isModuleSet(): Boolean = CommandsHandlerImpl.isModuleInitialized

    @Suppress("UNCHECKED_CAST")
    override fun sendCallbackError(error: EvroVioResponseError<out EvroVioError>) {
        cmdCallback.invoke(EvroVioResponse.Error(error as EvroVioResponseError<BelbeDexError>))
    }
}
