/*
 * Turns a string into one of the constants below by exact comparison with each constructor string,
 * yielding NOT_SUPPORTED for null or unmatched input.
 */
package com.lantavia.evrovio.model.method.commands

enum class LoginMethods(private val methodName: String) {

    AUTO_LOGIN("autoLogin"),
    LOGIN("login"),
    LOGOUT("logout"),
    IS_LOGGED_IN("isLoggedIn"),
    PARTNER_SSO_LOGIN("partnerSsoLogin"),
    PARTNER_TOKEN_LOGIN("partnerTokenLogin"),
    GOOGLE_LOGIN("googleLogin"),
    NOT_SUPPORTED("NOT_SUPPORTED"),
    ;

    fun getMethodName(): String = methodName

    companion object {
        fun fromString(methodName: String?): LoginMethods {
            if (methodName != null) {
                // Whole-string equality means "login" selects LOGIN, not AUTO_LOGIN.
                return entries.find { it.getMethodName() == methodName } ?: NOT_SUPPORTED
            }
            return NOT_SUPPORTED
        }
    }
}
