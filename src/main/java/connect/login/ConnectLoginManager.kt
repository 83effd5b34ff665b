package connect.login

import android.accounts.Account
import analytics2.AnalyticsEvent
import app.cloud.service.JwtLoginManager
import com.bd.android.shared.extensions.Extensions
import com.bd.android.shared.extensions.isNotNullOrEmpty
import connect.login.ConnectLoginHelper.CloudAnswer
import events.EventsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import settings3.AppSettings

class ConnectLoginManager {
    suspend fun checkBugFixUserMail() = withContext(Dispatchers.IO) { ConnectLoginHelper.getUserInfo() }

    fun connectAppAsyncResponse(listener: ConnectLoginListener?, result: CloudAnswer) {
        listener?.onConnectLoginResponse(result.code)
    }

    /**
     * The fetch result is ignored; the listener reads groups from ContextGroupRepository after the
     * fetch finishes.
     */
    suspend fun getGroups(includeContextSubscription: Boolean, listener: GroupsListener) = ConnectLoginHelper.fetchUserGroups(includeContextSubscription).let {
        withContext(Dispatchers.Main) { listener.onGetGroupsResponse(ContextGroupRepository.getGroups()) }
    }

    fun performLogoutTracking(result: CloudAnswer, listener: LogoutListener) {
        val eventProperties =
            mapOf("authentication_type" to "logout", "authentication_status" to if (ConnectLoginHelper.isOkAnswer(result)) "success" else "fail", "authentication_fail_reason" to result.error)
        val analyticsEvent = AnalyticsEvent(event = "m_account_authenticated", properties = eventProperties)
        postLogoutEvent(analyticsEvent)
        listener.onConnectLogoutResponse(result.code)
    }

    /**
     * Only notifies the listener; it posts no logout event.
     */
    fun performLogoutResponse(listener: LogoutListener, result: CloudAnswer) {
        listener.onConnectLogoutResponse(result.code)
    }

    suspend fun performAutoLogin(bootstrapToken: String, listener: ConnectLoginListener) {
        // Without JWT login the helper performs the bootstrap token login itself
        var result = if (!AppSettings.isJwtLoginEnabled()) {
            ConnectLoginHelper.bootstrapTokenLogin(bootstrapToken)
        } else {
            JwtLoginManager.loginWithBootstrapToken(bootstrapToken = bootstrapToken, enforceApp = appId).run {
                val loginError = error
                // A null error means success, so the status code is kept with no message.
                if (loginError == null) CloudAnswer(statusCode, null) else CloudAnswer(with(Extensions) { this@run.getErrorCode() }, loginError.message)
            }
        }
        // On a good login the answer is replaced by the connect step's answer, so the listener and
        // tracking report that step instead.
        if (ConnectLoginHelper.isOkAnswer(result)) result = connectAppSync(true, bootstrapToken)
        withContext(Dispatchers.Main) {
            listener.onConnectLoginResponse(result.code)
            val eventProperties = mapOf("authentication_type" to "autologin", "authentication_status" to if (ConnectLoginHelper.isOkAnswer(result)) "success" else "fail", "authentication_fail_reason" to if (ConnectLoginHelper.isOkAnswer(result)) null else result.error)
            EventsManager.trackEvent(AnalyticsEvent(event = "m_account_authenticated", properties = eventProperties))
        }
    }

    /**
     * The value handed on is of mixed type: the second element when the token code fails, the
     * first element when the token is not a non-empty String, the token login answer for non-V2,
     * or the raw token for V2.
     */
    suspend fun performGoogleLogin(googleAccount: Account, isV2Login: Boolean, listener: GoogleLoginListener) =
        ConnectLoginHelper.getGoogleToken(googleAccount, isV2Login).let { if (!ConnectLoginHelper.isSuccessCode(it.first)) it.second else if (it.second !is String || !(it.second as String).isNotNullOrEmpty()) it.first else if (!isV2Login) tokenLoginSync(it.second as String, null, null, null) else it.second }.let { obj ->
            withContext(Dispatchers.Main) { handleGoogleLoginResult(googleAccount, obj, listener) }
        }

    fun performTokenLoginResponse(listener: ConnectLoginListener, result: CloudAnswer) {
        listener.onConnectLoginResponse(result.code)
        // A failed login clears the account.
        if (ConnectLoginHelper.isOkAnswer(result)) postLoginEvent() else clearAccount()
        val eventProperties = mapOf("authentication_type" to "login", "authentication_status" to if (ConnectLoginHelper.isOkAnswer(result)) "success" else "fail", "authentication_fail_reason" to if (ConnectLoginHelper.isOkAnswer(result)) null else result.error)
        EventsManager.trackEvent(AnalyticsEvent(event = "m_account_authenticated", properties = eventProperties))
    }
}
