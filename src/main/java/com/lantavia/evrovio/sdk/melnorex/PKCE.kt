/*
 * Makes a PKCE code verifier and its SHA-256 challenge, both as URL-safe Base64 with no padding or
 * line breaks. The pair is cached in the singleton, so repeated getPair calls return the same
 * values until reset clears them and the next call generates a new pair.
 */
package com.lantavia.evrovio.sdk.melnorex

import android.util.Base64
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.SecureRandom

object PKCE {

    private var codeVerifier: String? = null
    private var codeChallenge: String? = null

    private fun generateCodeChallenge(codeVerifier: String): String {
        val bytes: ByteArray = codeVerifier.toByteArray(charset("US-ASCII"))
        val messageDigest: MessageDigest = MessageDigest.getInstance("SHA-256")
        messageDigest.update(bytes, 0, bytes.size)
        val digest: ByteArray = messageDigest.digest()
        return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    private fun generateCodeVerifier(): String {
        val sr = SecureRandom()
        // 32 random bytes encode to 43 characters, since the one trailing padding character is
        // dropped.
        val code = ByteArray(32)
        sr.nextBytes(code)
        return Base64.encodeToString(code, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    fun getPair(): Pair<String, String> {
        if (codeVerifier == null || codeChallenge == null) {
            codeVerifier = generateCodeVerifier()
            codeChallenge = generateCodeChallenge(codeVerifier!!)
        }
        // The pair is ordered (challenge, verifier), the reverse of the field order.
        return Pair(codeChallenge!!, codeVerifier!!)
    }

    fun reset() {
        codeVerifier = null
        codeChallenge = null
    }
}
