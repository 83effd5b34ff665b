/*
 * Forwards login and logout requests from the app to two SDK clients and hands each outcome back
 * through a callback. Most methods call AntimalwareClient.cloudAuth and pass its EvroVioResponse
 * on unchanged. The Google path instead uses ConnectLoginManager and turns its four listener
 * callbacks into one nullable token.
 */
package com.lantavia.evrovio.datasource.services.commands

import android.content.Intent
import app.resources.AntimalwareClient
import com.lantavia.evrovio.sdk.melnorex.LoginType
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.util.DebugLogger
import connect.login.ConnectLoginManager

object LoginService {

    /**
     * The response from cloudAuth is handed to the caller unchanged; the same holds for every
     * cloudAuth method below.
     */
    fun logout(onResult: (EvroVioResponse<*, *>) -> Unit) {
        AntimalwareClient.cloudAuth.logout(true) {
            onResult.invoke(it)
        }
    }

    fun isLoggedIn(): Boolean = AntimalwareClient.cloudAuth.isLoggedIn()

    /**
     * Differs from nativeLogin only in the LoginType it sends.
     */
    fun autoLogin(token: String, onResult: (EvroVioResponse<*, *>) -> Unit) {
        // Remaining login parameters keep their defaults
        AntimalwareClient.cloudAuth.tokenLogin(
            token,
            loginType = LoginType.AUTOLOGIN
        ) {
            onResult.invoke(it)
        }
    }

    fun nativeLogin(token: String, onResult: (EvroVioResponse<*, *>) -> Unit) {
        AntimalwareClient.cloudAuth
            .tokenLogin(token, loginType = LoginType.NATIVE) {
                onResult.invoke(it)
            }
    }

    fun partnerSsoLogin(
        code: String,
        providerId: String,
        onResult: (EvroVioResponse<*, *>) -> Unit
    ) {
        // The code and providerId go to ssoLogin in this order; cloudAuth.login below takes just a
        // token.
        AntimalwareClient.cloudAuth.ssoLogin(
            code,
            providerId
        ) {
            onResult.invoke(it)
        }
    }

    fun partnerTokenLogin(
        token: String,
        onResult: (EvroVioResponse<*, *>) -> Unit
    ) {
        AntimalwareClient.cloudAuth.login(token) {
            onResult.invoke(it)
        }
    }

    /**
     * The callback gets a token only from redirectUser; the three error callbacks all yield null,
     * so callers can tell the failure kinds apart only from the logs.
     */
    fun googleLogin(
        account: String,
        onResult: (String?) -> Unit
    ) {
        DebugLogger.e("TAG", "googleLogin account $account")
        ConnectLoginManager.requireInstance().loginWithGoogleAccount(account,
            object : ConnectLoginManager.GoogleLoginListener {
                // Each callback calls onResult before it logs, so the log line is written after
                // the caller has already reacted.
                override fun handlePlayServicesError(statusCode: Int) {
                    onResult.invoke(null)
                    DebugLogger.i(
                        "TAG",
                        "googleLogin handlePlayServicesError $statusCode "
                    )
                }

                override fun handleUserAuthError(intent: Intent?) {
                    onResult.invoke(null)
                    DebugLogger.i("TAG", "googleLogin handleUserAuthError $intent ")

                }

                // Yields null whatever value err holds.
                override fun onGoogleLoginResponse(err: Int) {
                    onResult.invoke(null)
                    DebugLogger.i("TAG", "googleLogin onGoogleLoginResponse $err ")

                }

                override fun redirectUser(userToken: String, source: String) {
                    onResult.invoke(userToken)
                    DebugLogger.i(
                        "TAG",
                        "googleLogin redirectUser $source"
                    )
                }
            }, true
        )
    }
}
