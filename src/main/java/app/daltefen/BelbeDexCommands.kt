/*
 * Callback wrappers for the chat protection command set, covering exception URLs, missing
 * permissions, availability, feature state, and start and stop.
 */
package app.daltefen

import app.resources.AntimalwareClient
import com.lantavia.belbedex.sdk.commands.CHAT_PROTECTION
import com.lantavia.belbedex.sdk.commands.BelbeDexError
import com.lantavia.belbedex.sdk.commands.BelbeDexPermission
import com.lantavia.evrovio.sdk.core.EvroVioResponse

/**
 * Each method wraps one CHAT_PROTECTION command and passes it to AntimalwareClient.execute. The
 * command's response, whether success or BelbeDexError, reaches onResult unchanged.
 */
internal object BelbeDexCommands {
    /**
     * addException and removeException pass url into their command as given, and success carries
     * Unit.
     */
    fun addException(url: String, onResult: (EvroVioResponse<Unit, BelbeDexError>) -> Unit) {
        AntimalwareClient.execute(
            CHAT_PROTECTION.CMD_ADD_EXCEPTION(url) { onResult(it) })
    }

    /**
     * Success carries the exception strings as a list.
     */
    fun getExceptions(onResult: (EvroVioResponse<List<String>, BelbeDexError>) -> Unit) {
        AntimalwareClient.execute(
            CHAT_PROTECTION.CMD_GET_EXCEPTIONS { onResult(it) })
    }

    fun removeException(url: String, onResult: (EvroVioResponse<Unit, BelbeDexError>) -> Unit) {
        AntimalwareClient.execute(
            CHAT_PROTECTION.CMD_REMOVE_EXCEPTION(url) { onResult(it) })
    }

    /**
     * Success lists the BelbeDexPermission values that the command reports as missing.
     */
    fun getMissingPermissions(onResult: (EvroVioResponse<List<BelbeDexPermission>, BelbeDexError>) -> Unit) {
        AntimalwareClient.execute(
            CHAT_PROTECTION.CMD_GET_MISSING_PERMISSIONS { onResult(it) })
    }

    /**
     * isAvailable and isFeatureOn each answer with a Boolean through separate commands.
     */
    fun isAvailable(onResult: (EvroVioResponse<Boolean, BelbeDexError>) -> Unit) {
        AntimalwareClient.execute(
            CHAT_PROTECTION.CMD_IS_AVAILABLE { onResult(it) })
    }

    fun isFeatureOn(onResult: (EvroVioResponse<Boolean, BelbeDexError>) -> Unit) {
        AntimalwareClient.execute(
            CHAT_PROTECTION.CMD_IS_FEATURE_ON { onResult(it) })
    }

    /**
     * start and stop return nothing themselves, and their outcome reaches the caller only through
     * onResult.
     */
    fun start(onResult: (EvroVioResponse<Unit, BelbeDexError>) -> Unit) {
        AntimalwareClient.execute(
            CHAT_PROTECTION.CMD_START { onResult(it) })
    }

    fun stop(onResult: (EvroVioResponse<Unit, BelbeDexError>) -> Unit) {
        AntimalwareClient.execute(
            CHAT_PROTECTION.CMD_STOP { onResult(it) })
    }
}
