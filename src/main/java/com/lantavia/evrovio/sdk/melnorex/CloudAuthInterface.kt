/*
 * Declares login, logout and login-state checks. Every method except isLoggedIn reports its
 * outcome through an EvroVioResponse callback.
 */
package com.lantavia.evrovio.sdk.melnorex

import com.lantavia.evrovio.sdk.core.EvroVioResponse

interface CloudAuthInterface {
    fun isLoggedIn(): Boolean
    /**
     * The PKCE verifier, code challenge and partner redirect URL default to null when omitted.
     */
    fun ssoLogin(
        code: String,
        providerId: String,
        pkceVerifier: String? = null,
        bdCodeChallenge: String? = null,
        partnerRedirectUrl: String? = null,
        loginResponse: ((EvroVioResponse<*, *>) -> Unit)
    )

    /**
     * loginType has no default, so callers must always pass it.
     */
    fun tokenLogin(
        token: String,
        pkceVerifier: String? = null,
        redirectUrl: String? = null,
        loginType: LoginType,
        loginResponse: (EvroVioResponse<*, *>) -> Unit
    )

    fun login(token: String, loginResponse: ((EvroVioResponse<*, *>) -> Unit))
    fun logout(force: Boolean, logoutResponse: ((EvroVioResponse<*, *>) -> Unit))
}
