package connect.login

import app.cloud.service.JwtLoginManager
import connect.login.ConnectLoginMelnoRex.CloudAnswer
import com.bd.android.connect.subscriptions.SubscriptionManager
import braravia.BraraVia
import settings3.AppSettings
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ConnectLoginManager : LoginCommons() {

    /**
     * Waits 5 seconds before the request only when a session is already logged in; otherwise it is
     * sent at once.
     */
    private suspend fun delayedBraraViaRequest(braraVia: BraraVia) {
        if (isLoggedIn()) { delay(5000)}
        braraVia.sendBraraViaRequest(useJwt)
    }

    private  suspend fun switchContextInternal(contextId: String, listener: SwitchContextListener) {
        val jwtEnabled = AppSettings.isJwtEnabled()

        // An empty context id is rejected before any network call, with a different error code for
        // the JWT and non-JWT paths.
        if (contextId.isEmpty()) {
            val error = if (jwtEnabled) 679029 else 1021
            withContext(Dispatchers.Main) {  listener.onSwitchContextResponse(error) }
            return
        }

        val newTokenResult: CloudAnswer
        var newTokens: JSONObject? = null

        if (!jwtEnabled) {
            newTokenResult = ConnectLoginMelnoRex.switchContext(contextId)
        } else {
            // On the JWT path the answer is converted to a CloudAnswer, so both paths share the
            // success check below. Its body holds the new tokens, which are stored only after
            // logout succeeds.
            val jwtAnswerStr = JwtLoginManager.getNewTokenForSwitchContextJWT(contextId, getSettingsToken())
            if (ConnectLoginMelnoRex.isOkResult(jwtAnswerStr)) {
                newTokenResult = CloudAnswer(HttpsURLConnection.HTTP_OK)
                newTokens = JSONObject(jwtAnswerStr.body!!)
            } else {
                newTokenResult = CloudAnswer(jwtAnswerStr.error!!.code, jwtAnswerStr.error!!.message)
            }
        }

        // Both groups are read here, before logout and clearAccount run, and passed unchanged to
        // every finishSwitchContext call.
        val currentGroup = ContextGroupRepository.findActiveGroup()
        val newGroup = ContextGroupRepository.findGroupByContextId(contextId)

        if (ConnectLoginMelnoRex.isOkAnswer(newTokenResult)) {
            val logoutResult = logoutAsync()
            if (ConnectLoginMelnoRex.isOkAnswer(logoutResult)) {
                clearAccount()
                if (!jwtEnabled) {
                    mConnectLoginSettings.userToken = mConnectLoginSettings.newContextTempUserToken
                } else {
                    newTokens?.let { answer ->
                        AppSettings.setAccessToken(answer.getString("access_token"))
                        AppSettings.setRefreshToken(answer.getString("refresh_token"))
                        AppSettings.setRefreshEndpoint(answer.getString("refresh_endpoint"))
                    }
                }
                // Logs in again with the new credentials without refreshing account information.
                val loginResult = performAutoLogin(updateAccountInformation = false)
                if (!ConnectLoginMelnoRex.isOkAnswer(loginResult)) {
                    withContext(Dispatchers.Main) {
                        listener.onSwitchContextResponse(loginResult.code)
                        finishSwitchContext(false, newTokenResult.error, currentGroup, newGroup)
                    }
                    return
                } else {
                    // Licenses are reset only if the subscription manager has been initialized.
                    if (SubscriptionManager.isInitialized()) {
                        SubscriptionManager.getInstance().resetAllLicenses()
                    }
                    finishSwitchContext(true, null, currentGroup, newGroup)
                }
            } else {
                finishSwitchContext(false, newTokenResult.error, currentGroup, newGroup)
            }
            // Reports the logout code, which is the success code when the login also succeeded.
            withContext(Dispatchers.Main) { listener.onSwitchContextResponse(logoutResult.code) }
        } else {
            withContext(Dispatchers.Main) {
                listener.onSwitchContextResponse(newTokenResult.code)
                finishSwitchContext(false, newTokenResult.error, currentGroup, newGroup)
            }
        }
    }

    interface SwitchContextListener {
        fun onSwitchContextResponse(error: Int)
    }
}
