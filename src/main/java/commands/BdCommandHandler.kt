package commands

import android.content.Context
import android.os.Bundle
import app.diagnostics.SdkLogger
import com.bd.android.connect.push.FcmRegistrar
import com.bd.android.connect.push.PushHttpRequest
import com.bd.android.shared.cloudcom.BdMelnoRexResponse
import org.json.JSONException
import org.json.JSONObject
import push.PushRegistrationListener

/**
 * Push side of the remote commands: registers the app for command pushes and reads a command out
 * of a received push. A push's "app_fields" object carries the command name under "command" and
 * its parameters under "params".
 */
class BdCommandHandler(private val context: Context) {

    interface CommandCallback {
        /** The push id the cloud gave the registration, or null when it failed. */
        fun onPushIdReceived(pushId: String?)

        fun onCloudResponse(response: BdMelnoRexResponse?)
    }

    /**
     * Gets the FCM token for senderId, then registers it with the cloud for appId's command pushes;
     * the push id of that registration goes to callback.
     */
    fun registerHandler(senderId: String, appId: String, callback: CommandCallback) {
        val listener = object : PushRegistrationListener {
            override fun onPushGoogleRegister(pushId: String?, pushType: String?) {
                // FcmRegistrar passes the sender id and then the token; no token, the registration failed.
                val token = pushType ?: return callback.onPushIdReceived(null)
                PushHttpRequest(context).registerPush(this, senderId, token, appId, COMMANDS_TOPIC, null)
            }

            override fun onPushNimbusRegister(pushId: String?) {
                callback.onPushIdReceived(pushId)
            }
        }
        try {
            FcmRegistrar(context).register(senderId, listener, null)
        } catch (e: RuntimeException) {
            SdkLogger.errorWithTag(TAG, "Push registration failed: ${e.message}")
            callback.onPushIdReceived(null)
        }
    }

    companion object {
        private const val TAG = "BdCommandHandler"
        private const val COMMANDS_TOPIC = "antitheft"

        /** The command in a push broadcast's extras (its "app_fields" JSON text), or null. */
        @JvmStatic
        fun fromBundle(extras: Bundle?): BdCommand? {
            val appFields = extras?.getString("app_fields") ?: return null
            return try {
                fromAppFields(JSONObject(appFields))
            } catch (e: JSONException) {
                SdkLogger.errorWithTag(TAG, "Bad command payload: ${e.message}")
                null
            }
        }

        /** The command in a push's content, or null when its "app_fields" name no command. */
        @JvmStatic
        fun parseCommand(data: JSONObject): BdCommand? =
            data.optJSONObject("app_fields")?.let { fromAppFields(it) }

        private fun fromAppFields(appFields: JSONObject): BdCommand? {
            val name = appFields.optString("command")
            if (name.isEmpty()) return null
            return BdCommand(name, appFields.optJSONObject("params") ?: JSONObject(), appFields)
        }
    }
}
