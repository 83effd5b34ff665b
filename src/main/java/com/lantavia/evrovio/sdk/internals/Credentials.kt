/*
 * Closed set of two token kinds, each wrapping one string.
 */
package com.lantavia.evrovio.sdk.internals

sealed class Credentials() {
    data class AccessToken(val token: String) : Credentials()
    data class UserToken(val token: String) : Credentials()
}
