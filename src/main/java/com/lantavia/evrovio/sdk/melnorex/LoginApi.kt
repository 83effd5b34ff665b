/*
 * Sends sign-in and sign-out requests to the instance returned by
 * ConnectLoginManager.requireInstance(), and turns its integer result codes into EvroVioResponse
 * values passed to the caller's callback. Token logins go straight to the manager. SSO logins
 * first post a partner code to the server on an IO coroutine, read back a user token, then run a
 * normal token login on the main thread. A result of 200 counts as success and registers the
 * EventDispatcher, and a successful logout unregisters it. Other codes are mapped through
 * getLoginErrorByCode.
 */
package com.lantavia.evrovio.sdk.melnorex

import app.cloud.service.SharedMelnoRex
import app.events.EventDispatcher
import com.bd.android.shared.BDUtils
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.FeaturesManager
import com.lantavia.evrovio.sdk.core.ServerError
import com.lantavia.evrovio.sdk.core.TunnelBridge
import connect.login.ConnectHelper
import connect.login.ConnectLoginMelnoRex
import connect.login.ConnectLoginManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import json.JsonPayload
import settings3.AppSettings
import settings3.EnvironmentType

/**
 * Holds no mutable state; every call reads configuration from EvroVioProvider and AppSettings at
 * the moment it runs.
 */
internal object LoginApi: CloudAuthInterface {

    // The sign-in hosts are read from the configured server setting.
    private val BD_BETA_LOGIN_URL get() = AppSettings.serverUrl.trimEnd('/') + "/v2/msp/evrovio_auth"
    /**
     * Each property is a custom getter, so the URL is rebuilt on every read and follows later
     * changes to serverUrl. trimEnd keeps a server value ending in '/' from producing a doubled
     * slash before v2.
     */
    private val BD_PROD_LOGIN_URL get() = AppSettings.serverUrl.trimEnd('/') + "/v2/msp/evrovio_auth"

    private val PARTNER_BETA_LOGIN_URL get() = AppSettings.serverUrl.trimEnd('/') + "/v2/msp/evrovio_auth"
    private val PARTNER_PROD_LOGIN_URL get() = AppSettings.serverUrl.trimEnd('/') + "/v2/msp/evrovio_auth"

    /**
     * Compared with EvroVioProvider.partnerId in partnerLogin to choose between the BD and partner
     * sign-in URLs.
     */
    private val BD_PARTNER_ID = "com.lantavia"

    /**
     * Keys of the partner-code exchange: the request fields below, plus user_token, which is read
     * from the response body.
     */
    private val JKEY_CODE = "code"
    private val JKEY_PARTNER_ID = "partner_id"
    private val JKEY_PROVIDER_ID = "provider_id"
    private val JKEY_APP_REDIRECT_URL = "app_redirect_url"
    private val JKEY_PARTNER_CODE_VERIFIER = "partner_code_verifier"
    private val JKEY_BD_CODE_CHALLENGE = "bd_code_challenge"
    private val JKEY_PARTNER_REDIRECT_URL = "partner_redirect_url"
    private val JKEY_USER_TOKEN = "user_token"

    /**
     * Uses the manager's bootstrap-token path; unlike getLoginListener, a 200 here never triggers
     * push setup.
     */
    fun autoLogin(token: String, loginResponse: (EvroVioResponse<*, *>) -> Unit) {
        ConnectLoginManager.requireInstance().loginWithBootstrapToken(token, object : ConnectLoginManager.ConnectLoginListener {
            override fun onConnectLoginResponse(result: Int) {
                if (result == 200) {
                    loginResponse(EvroVioResponse.Success(result))
                    EventDispatcher.register()
                } else {
                    loginResponse(EvroVioResponse.Error(getLoginErrorByCode(result)))
                }
            }
        })
    }

    /**
     * Shared by nativeLogin, login and the second step of partnerLogin, so those token logins all
     * handle results the same way.
     */
    internal fun getLoginListener(loginResponse: (EvroVioResponse<*, *>) -> Unit): ConnectLoginManager.ConnectLoginListener {
        return object: ConnectLoginManager.ConnectLoginListener {

            override fun onConnectLoginResponse(result: Int) {
                if (result == 200) {
                    // Push is set up only for non-BD products, and then only when a webhook URL is
                    // configured.
                    if (!EvroVioProvider.isBdProduct)
                        setupPushIfNeeded()

                    // The caller is notified before the EventDispatcher registers.
                    loginResponse(EvroVioResponse.Success(result))
                    EventDispatcher.register()
                } else {
                    loginResponse(EvroVioResponse.Error(getLoginErrorByCode(result)))
                }
            }
        }
    }

    /**
     * loginType comes from the partner configuration; if config or partnerConfiguration is absent,
     * null is passed on.
     */
    fun nativeLogin(token: String, pkceVerifier: String? = null, redirectUrl: String? = null, loginResponse: (EvroVioResponse<*, *>) -> Unit) {
        ConnectLoginManager.requireInstance().performTokenLogin(token, redirectUrl, pkceVerifier,
                EvroVioProvider.config?.partnerConfiguration?.loginType, getLoginListener(loginResponse))
    }

    private fun partnerLogin(code: String, providerId: String, pkceCodeVerifier: String?,
                             bdCodeChallenge: String?, partnerRedirectUrl: String?, loginResponse: (EvroVioResponse<*, *>) -> Unit) {
        // Only the BETA environment selects a beta URL; every other environment type uses the prod
        // one.
        val isBeta = AppSettings.serverEndpoint.environment == EnvironmentType.BETA

        // A missing partner or app id ends the call synchronously with a configuration error, and
        // no request is sent.
        val partnerId = EvroVioProvider.partnerId
                ?: return loginResponse(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.PartnerId))

        val partnerLoginUrl = if (partnerId == BD_PARTNER_ID) (if (isBeta) BD_BETA_LOGIN_URL else BD_PROD_LOGIN_URL)
                              else (if (isBeta) PARTNER_BETA_LOGIN_URL else PARTNER_PROD_LOGIN_URL)

        val appId = EvroVioProvider.appId
                ?: return loginResponse(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId))

        // Same redirect format as login(); it is sent in the payload and reused for the follow-up
        // token login.
        val appRedirectUrl = "native://$appId"

        val payload = JsonPayload().apply {
            put(JKEY_CODE, code)
            put(JKEY_PARTNER_ID, partnerId)
            put(JKEY_PROVIDER_ID, providerId)
            put(JKEY_APP_REDIRECT_URL, appRedirectUrl)
            // The three optional fields are left out of the payload when null rather than sent as
            // null.
            pkceCodeVerifier?.let { put(JKEY_PARTNER_CODE_VERIFIER, it) }
            bdCodeChallenge?.let { put(JKEY_BD_CODE_CHALLENGE, it) }
            partnerRedirectUrl?.let { put(JKEY_PARTNER_REDIRECT_URL, it) }
        }

        // Exchange the partner code for a user token, then continue with a regular token login
        CoroutineScope(Dispatchers.IO).launch {
            // Runs on the IO dispatcher; the server name is set to the chosen URL before the
            // payload is sent.
            val response = SharedMelnoRex().apply { setServerName(partnerLoginUrl) }.sendJsonPayload("", payload)
            // Result handling, the follow-up login and every callback run on the main thread.
            withContext(Dispatchers.Main) {
                // A null response is reported as ServerError.unknownError.
                if (response != null) {
                    if (ConnectLoginMelnoRex.isOkResult(response)) {
                        val jsonBody = JSONObject(response.body)
                        val userToken = jsonBody.optString(JKEY_USER_TOKEN)

                        // Second step: the app redirect and the partner's verifier go with the
                        // exchanged token.
                        ConnectLoginManager.requireInstance().performTokenLogin(userToken, appRedirectUrl, pkceCodeVerifier,
                                EvroVioProvider.config?.partnerConfiguration?.loginType, getLoginListener(loginResponse))
                    } else {
                        // Prefers the code and message from the parsed error object and falls back
                        // to the response's own code.
                        val errorCode = response.error?.code ?: response.code
                        val errorMsg: String? = response.error?.message
                        loginResponse(EvroVioResponse.Error(getLoginErrorByCode(errorCode, errorMsg)))
                    }
                } else
                    loginResponse(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError)))
            }
        }
    }

    /**
     * Called only after a successful token login for non-BD products; the empty callback ignores
     * the result of PushApi.setupPush.
     */
    internal fun setupPushIfNeeded() {
        val pushUrl = EvroVioProvider.config?.webhookUrl
        pushUrl?.let {
            PushApi.setupPush(it) { }
        }
    }

    override fun login(token: String, loginResponse: (EvroVioResponse<*, *>) -> Unit) {
        // The partner id is checked but not used here; an absent id or app id ends the call with a
        // configuration error.
        EvroVioProvider.partnerId ?: return loginResponse(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.PartnerId))
        val appId = EvroVioProvider.appId ?: return loginResponse(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId))

        // No login type and no PKCE verifier are sent on this path.
        ConnectLoginManager.requireInstance().performTokenLoginWithoutType(token, "native://$appId", null, getLoginListener(loginResponse))
    }

    override fun ssoLogin(code: String, providerId: String, pkceVerifier: String?,
                          bdCodeChallenge: String?, partnerRedirectUrl: String?, loginResponse: (EvroVioResponse<*, *>) -> Unit) {
        partnerLogin(code, providerId, pkceVerifier, bdCodeChallenge, partnerRedirectUrl, loginResponse)
    }

    override fun tokenLogin(token: String, pkceVerifier: String?, redirectUrl: String?,
                            loginType: LoginType, loginResponse: (EvroVioResponse<*, *>) -> Unit) {
        // Covers both LoginType values; AUTOLOGIN ignores pkceVerifier and redirectUrl.
        when (loginType) {
            LoginType.NATIVE -> nativeLogin(token, pkceVerifier, redirectUrl, loginResponse)
            LoginType.AUTOLOGIN -> autoLogin(token, loginResponse)
        }
    }

    /**
     * The order of checks matters: -4002 is tested before the HTTP-code check, so it always gives
     * WrongCredentials whatever the message. Any remaining code goes, with its message, to
     * EvroVioError.getServerError.
     */
    fun getLoginErrorByCode(errorCode: Int, errorMessage: String? = null): EvroVioResponseError<EvroVioError> {
        // -4002 is reported by the server for wrong credentials
        return if (errorCode == -4002) {
            EvroVioResponseError.Server(ServerError.WrongCredentials)
        } else if (EvroVioError.isHttpErrorCode(errorCode)) {
            EvroVioResponseError.Http(errorCode)
        } else {
            EvroVioResponseError.Server(EvroVioError.getServerError(errorCode, errorMessage))
        }
    }

    override fun isLoggedIn(): Boolean {
        return ConnectHelper.isLoggedIn()
    }

    override fun logout(force: Boolean, logoutResponse: (EvroVioResponse<*, *>) -> Unit) {
        // Without a connection, logout fails at once with NoInternet, before any tunnel is
        // stopped.
        if (!BDUtils.isInternetOn(EvroVioProvider.context))
            return logoutResponse(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoInternet)))

        val evrovioFeatures = FeaturesManager.getEvroVioFeatures()
        // If either NCC feature is enabled, the tunnel is stopped first and logout runs in its
        // completion callback; otherwise logout runs immediately.
        if (evrovioFeatures.contains("ncc_full") || evrovioFeatures.contains("ncc_lite")) {
            TunnelBridge.stopNCC { triggerLogout(force, logoutResponse) }
        } else triggerLogout(force, logoutResponse)
    }

    /**
     * Success notifies the caller, then unregisters the EventDispatcher. Failure codes reuse the
     * login error mapping, so -4002 here also becomes WrongCredentials.
     */
    private fun triggerLogout(force: Boolean, logoutResponse: (EvroVioResponse<*, *>) -> Unit) {
        ConnectLoginManager.requireInstance().performLogout(force, object : ConnectLoginManager.LogoutListener {
            override fun onConnectLogoutResponse(result: Int) {
                if (result == 200) {
                    logoutResponse(EvroVioResponse.Success(result))
                    EventDispatcher.unregister()
                } else {
                    logoutResponse(EvroVioResponse.Error(getLoginErrorByCode(result)))
                }
            }
        })
    }
}
