/*
 * Routes Flutter login, logout and session-check calls to LoginService. Each service callback goes
 * to a companion helper that answers the MethodChannel.Result and logs the outcome. After a
 * successful native or auto login, the helper refreshes the token cached under USER_TOKEN in
 * encrypted preferences. Logout clears cached subscriptions and that token on success, and resets
 * session state through clearSession whether or not it succeeds. The companion helpers take the
 * handler as a parameter so they can reach its private members and methods.
 */
package app.commands

import app.keepalive.KeepAliveService
import app.settings.SettingsStore
import com.lantavia.evrovio.datasource.services.commands.EvrovioCommonService
import com.lantavia.evrovio.datasource.services.commands.LoginService
import com.lantavia.evrovio.datasource.services.commands.SubscriptionsService
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.LoginMethods
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.internals.Credentials
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.EncryptedSharedPreferencesHelper
import com.lantavia.evrovio.util.PLUGIN_TAG
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class LoginHandler(
    private val loginService: LoginService,
    private val subscriptionsService: SubscriptionsService,
    private val commonService: EvrovioCommonService,
    private val keepAliveService: KeepAliveService,
    private val encryptedSharedPreferencesHelper: EncryptedSharedPreferencesHelper,
    private val settingsStoreManager: SettingsStore,
    private val notificationsManager: EvrovioNotificationsManager,
) : MethodCallResolver {
    /**
     * Returns true as soon as a known method has been dispatched, before any asynchronous callback
     * answers result; unsupported names return false and leave result untouched.
     */
    override fun resolveMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        when (LoginMethods.fromString(call.method)) {
            // A missing or non-string token is passed on as "", so the service, not this handler,
            // decides how an empty token fails.
            LoginMethods.LOGIN -> loginService.nativeLogin(
                call.argument<Any>("token") as? String ?: ""
            ) { response ->
                onNativeLoginResult(result, this@LoginHandler, response)
            }

            LoginMethods.AUTO_LOGIN -> loginService.autoLogin(
                call.argument<Any>("token") as? String ?: ""
            ) { response ->
                onAutoLoginResult(result, this@LoginHandler, response)
            }

            LoginMethods.LOGOUT -> loginService.logout { response ->
                onLogoutResult(result, this@LoginHandler, response)
            }

            // This is the only branch that answers synchronously, with the service's current
            // logged-in state.
            LoginMethods.IS_LOGGED_IN -> result.success(loginService.isLoggedIn())

            // code and providerId each fall back to "" independently.
            LoginMethods.PARTNER_SSO_LOGIN -> loginService.partnerSsoLogin(
                call.argument<Any>("code") as? String ?: "",
                call.argument<Any>("providerId") as? String ?: ""
            ) { response ->
                onPartnerSsoLoginResult(result, response)
            }

            LoginMethods.PARTNER_TOKEN_LOGIN -> loginService.partnerTokenLogin(
                call.argument<Any>("token") as? String ?: ""
            ) { response ->
                onPartnerTokenLoginResult(result, response)
            }

            // The Google login callback delivers a nullable String instead of an EvroVioResponse,
            // so it has its own result helper.
            LoginMethods.GOOGLE_LOGIN -> loginService.googleLogin(
                call.argument<Any>("account") as? String ?: ""
            ) { response ->
                onGoogleLoginResult(result, response)
            }

            LoginMethods.NOT_SUPPORTED -> return false
            else -> return false
        }
        return true
    }
    companion object {
        /**
         * Key for the cached user token in encrypted preferences: written after login, set to null
         * on NotLoggedIn, and reset on logout.
         */
        private const val USER_TOKEN = "user_token"
        /**
         * Notification id passed to stopNotificationIfActive when the session is cleared.
         */
        private const val AUTH_NOTIFICATION_ID = 40

        /**
         * Handles the credentials response when updating the cached user data on login or logout
         */
        fun handleCredentialsResponse(
            handler: LoginHandler,
            forLogout: Boolean,
            response: EvroVioResponse<*, *>
        ) {
            // The success payload must be a Credentials.UserToken or Credentials.AccessToken; the
            // token is taken from whichever type arrives, and any other payload fails the
            // AccessToken cast.
            if (response is EvroVioResponse.Success<*>) {
                val loginCredentials = response.response
                val userToken = if (loginCredentials is Credentials.UserToken) {
                    loginCredentials.token
                } else {
                    (loginCredentials as Credentials.AccessToken).token
                }
                handler.encryptedSharedPreferencesHelper.saveStringValueForKey(USER_TOKEN, userToken)
            } else {
                // Any non-success response is treated as an Error. NotLoggedIn stores null for the
                // token, while other errors are only logged and leave the previously cached token
                // in place. When called from updateCachedUserData, forLogout is always false,
                // because only the login path fetches credentials.
                val error = (response as EvroVioResponse.Error<*>).error
                if (error is EvroVioResponseError.NotLoggedIn) {
                    handler.encryptedSharedPreferencesHelper.saveStringValueForKey(USER_TOKEN, null)
                } else {
                    DebugLogger.e(
                        "${PLUGIN_TAG} getCredentials",
                        "Failure when getCredentials for attemptUpdateCachedUserData for logout = $forLogout ${error.message}"
                    )
                }
            }
        }

        /**
         * Handles the result of a partner SSO login
         */
        private fun onPartnerSsoLoginResult(result: MethodChannel.Result, response: EvroVioResponse<*, *>) {
            // On success, the service payload is passed to Flutter unchanged; every failure is
            // reported as "-1", whatever the underlying error.
            if (response is EvroVioResponse.Success<*>) {
                val data = response.response
                result.success(data)
                DebugLogger.i("$PLUGIN_TAG partner sso login", "Partner Sso Login successful")
            } else {
                result.error("-1", "Partner Sso Login Failed", null)
                DebugLogger.e("$PLUGIN_TAG partner sso login", "Partner Sso Login Failed")
            }
        }

        /**
         * Handles the result of a native login
         */
        private fun onNativeLoginResult(
            result: MethodChannel.Result,
            handler: LoginHandler,
            response: EvroVioResponse<*, *>
        ) {
            // Flutter is answered with true before the credentials refresh starts, so the cached
            // token may still be outdated when the caller resumes.
            if (response is EvroVioResponse.Success<*>) {
                result.success(true)
                DebugLogger.i("$PLUGIN_TAG login", "Login successful")
                handler.updateCachedUserData(false)
            } else {
                val error = (response as EvroVioResponse.Error<*>).error
                // The SDK error is mapped to a channel error code by getCode, and its message is
                // passed through.
                val errorCode = error.getCode(null)
                result.error(errorCode, error.message, null)
                DebugLogger.e("${PLUGIN_TAG} nativeLogin", error.message)
            }
        }

        /**
         * Handles the result of a google login
         */
        private fun onGoogleLoginResult(result: MethodChannel.Result, response: String?) {
            // null is the only failure signal here; any non-null string, even an empty one, is
            // returned as success.
            if (response != null) {
                result.success(response)
            } else {
                result.error("-1", "Google Login Failed", null)
            }
        }

        /**
         * Handles the result of a partner token login
         */
        private fun onPartnerTokenLoginResult(
            result: MethodChannel.Result,
            tokenResponse: EvroVioResponse<*, *>
        ) {
            // Unlike native and auto login, a successful partner token login does not refresh the
            // cached user data.
            if (tokenResponse is EvroVioResponse.Success<*>) {
                result.success(true)
                DebugLogger.i(
                    "$PLUGIN_TAG partner token login",
                    "Partner Token Login successful"
                )
            } else {
                result.error("-1", "Partner Token Login Failed", null)
                DebugLogger.e(
                    "$PLUGIN_TAG partner token login",
                    "Partner Token Login Failed"
                )
            }
        }

        /**
         * Handles the result of an auto login
         */
        private fun onAutoLoginResult(
            result: MethodChannel.Result,
            handler: LoginHandler,
            response: EvroVioResponse<*, *>
        ) {
            // Same handling as native login: answer true, then refresh the cached token from the
            // current credentials.
            if (response is EvroVioResponse.Success<*>) {
                result.success(true)
                DebugLogger.i("$PLUGIN_TAG autoLogin", "Login successful")
                handler.updateCachedUserData(false)
            } else {
                val error = (response as EvroVioResponse.Error<*>).error
                val errorCode = error.getCode(null)
                result.error(errorCode, error.message, null)
                DebugLogger.e("${PLUGIN_TAG} autoLogin", error.message)
            }
        }

        /**
         * Handles the result of a logout
         */
        private fun onLogoutResult(
            result: MethodChannel.Result,
            handler: LoginHandler,
            response: EvroVioResponse<*, *>
        ) {
            // On success, cached subscriptions and the token are cleared before the session. On
            // failure, only the session is cleared, so the cached token and subscriptions stay.
            if (response is EvroVioResponse.Success<*>) {
                result.success(true)
                DebugLogger.i("$PLUGIN_TAG logout", "Logout successful")
                handler.updateCachedUserData(true)
                handler.clearSession()
            } else {
                val error = (response as EvroVioResponse.Error<*>).error
                val errorCode = error.getCode(null)
                result.error(errorCode, error.message, null)
                handler.clearSession()
                DebugLogger.e("${PLUGIN_TAG} logout", error.message)
            }
        }
    }

    private fun stopNotifications() {
        // Stops only the notification with AUTH_NOTIFICATION_ID, and only if it is active.
        notificationsManager.stopNotificationIfActive(AUTH_NOTIFICATION_ID)
    }

    /**
     * For logout, the cached data is cleared synchronously. For login, credentials are requested
     * and handleCredentialsResponse stores the token. Exceptions are logged here, because the
     * caller has already answered result.
     */
    private fun updateCachedUserData(forLogout: Boolean) {
        try {
            if (forLogout) {
                subscriptionsService.clearCachedSubscriptions()
                encryptedSharedPreferencesHelper.resetValueForKey(USER_TOKEN)
            } else commonService.getCredentials { response ->
                handleCredentialsResponse(this, forLogout, response)
            }
        } catch (ex: Exception) {
            DebugLogger.e(
                PLUGIN_TAG,
                "Failure attemptUpdateCachedUserData for logout = $forLogout",
                ex
            )
        }
    }

    private fun clearSession() {
        // Resets keep-alive, the stored subscription-change app id and status, and the
        // password-manager notification flag, then stops the auth notification; this runs for both
        // successful and failed logout.
        keepAliveService.onLogout()
        settingsStoreManager.resetLastSubscriptionChangeAppId()
        settingsStoreManager.resetLastSubscriptionChangeStatus()
        settingsStoreManager.resetNewPasswordManagerNotificationTriggered()
        stopNotifications()
    }
}
