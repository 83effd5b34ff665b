/*
 * Wraps the APP_ANOMALY commands as callback functions. Each method builds the matching command,
 * hands it to AntimalwareClient.execute and passes the resulting EvroVioResponse to onResult
 * unchanged. Commands that change state yield Unit. Queries yield the list of exception package
 * names, the missing permissions or a Boolean. Nothing is cached, so each call runs a new command.
 */
package pelridor

import app.resources.AntimalwareClient
import com.lantavia.pelridor.sdk.commands.APP_ANOMALY
import com.lantavia.pelridor.sdk.commands.PelriDorError
import com.lantavia.pelridor.sdk.commands.PelriDorPermission
import com.lantavia.evrovio.sdk.core.EvroVioResponse

object PelriDorCommands {

    /**
     * When onResult runs, and on which thread, is decided by AntimalwareClient.execute rather than
     * by this object.
     */
    fun addException(packageName: String, onResult: (EvroVioResponse<Unit, PelriDorError>) -> Unit) {
        AntimalwareClient.execute(APP_ANOMALY.CMD_ADD_EXCEPTION(packageName) { onResult(it) })
    }

    fun disable(onResult: (EvroVioResponse<Unit, PelriDorError>) -> Unit) {
        AntimalwareClient.execute(APP_ANOMALY.CMD_DISABLE { onResult(it) })
    }

    fun removeException(packageName: String, onResult: (EvroVioResponse<Unit, PelriDorError>) -> Unit) {
        AntimalwareClient.execute(APP_ANOMALY.CMD_REMOVE_EXCEPTION(packageName) { onResult(it) })
    }

    fun enable(onResult: (EvroVioResponse<Unit, PelriDorError>) -> Unit) {
        AntimalwareClient.execute(APP_ANOMALY.CMD_ENABLE { onResult(it) })
    }

    /**
     * The response carries either the list of package names or a PelriDorError.
     */
    fun getExceptions(onResult: (EvroVioResponse<List<String>, PelriDorError>) -> Unit) {
        AntimalwareClient.execute(APP_ANOMALY.CMD_GET_EXCEPTIONS { onResult(it) })
    }

    fun getMissingPermissions(onResult: (EvroVioResponse<List<PelriDorPermission>, PelriDorError>) -> Unit) {
        AntimalwareClient.execute(APP_ANOMALY.CMD_GET_MISSING_PERMISSIONS { onResult(it) })
    }

    fun isAvailable(onResult: (EvroVioResponse<Boolean, PelriDorError>) -> Unit) {
        AntimalwareClient.execute(APP_ANOMALY.CMD_IS_AVAILABLE { onResult(it) })
    }

    fun isFeatureOn(onResult: (EvroVioResponse<Boolean, PelriDorError>) -> Unit) {
        AntimalwareClient.execute(APP_ANOMALY.CMD_IS_FEATURE_ON { onResult(it) })
    }
}
