/*
 * Wraps a compact JWT string with the token kind it is expected to be, and checks it in stages.
 * parse splits the token into three dot-separated parts, base64url-decodes the header and payload
 * into JSON, and rejects unsupported algorithms or a wrong typ before it decodes the payload. The
 * claim accessors, getSignature and applyAdditionalClaims read the lateinit fields that parse
 * sets, so they must run only after a successful parse. isValid runs the full chain: parse, expiry
 * check, key lookup by kid, then signature verification through NetworkSetup.
 */
package cloud.altaria

import app.network.NetworkSetup
import json.JsonPayload
import kotlinx.datetime.Clock
import settings3.AppSettings
import support.Logger
import support.padBase64
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.security.spec.InvalidParameterSpecException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

class JwtToken(val token: String, val type: TokenType) {
    val supportedAlgorithms: List<String> = listOf("ES256", "ES384", "ES512")
    /**
     * These fields are set only by parse. Reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var header: String
    lateinit var payload: String
    private lateinit var headerJSON: JsonPayload
    private lateinit var payloadJSON: JsonPayload
    private lateinit var signature: ByteArray

    enum class TokenType {
        ACCESS,
        REFRESH,
        DISPATCH
    }

    @OptIn(ExperimentalEncodingApi::class)
    fun parse(): Boolean {
        val parts = token.split(".")
        // "a.b" gives 2 parts and "a.b.c.d" gives 4, so both are rejected. "a.b." gives 3 parts
        // with an empty signature.
        if (parts.size != 3) {
            Logger.error("JwtToken", "Invalid JWT token. Expected 3 parts, got ${parts.size}")
            return false
        }
        this.header = parts[0]
        this.headerJSON = try {
            // JWT segments drop the trailing '=' padding, so padBase64 restores it before the
            // URL-safe decoder runs.
            JsonPayload(Base64.UrlSafe.decode(header.encodeToByteArray().padBase64()).decodeToString())
        } catch (e: Exception) {
            Logger.error("JwtToken", "Invalid JWT token header not a JSON Object: $header")
            return false
        }
        if (!isHeaderValid()) {
            Logger.error("JwtToken", "Invalid JWT token header: $headerJSON")
            return false
        }
        Logger.debug("JwtToken", "Header: $headerJSON")

        this.payload = parts[1]
        this.payloadJSON = try {
            JsonPayload(Base64.UrlSafe.decode(payload.encodeToByteArray().padBase64()).decodeToString())
        } catch (e: Exception) {
            Logger.error("JwtToken", "Invalid JWT token payload not a JSON Object: $payload")
            return false
        }
        Logger.debug("JwtToken", "Payload: $payloadJSON")

        this.signature = Base64.UrlSafe.decode(parts[2].encodeToByteArray().padBase64())

        return true
    }

    private fun getAlgorithm(): String {
        return headerJSON.getString("alg")
    }

    private fun getKid(): String {
        return headerJSON.getString("kid")
    }

    fun getExpiration(): Long {
        return payloadJSON.getLong("exp")
    }

    fun getIssuer(): String {
        return payloadJSON.getString("iss")
    }

    fun getSignature(): EcdsaSignature {
        return EcdsaSignature(signature, this.getAlgorithm())
    }

    fun isExpired(): Boolean {
        val now = Clock.System.now().epochSeconds
        // The comparison is strict. With exp = 1000, a token is still valid at second 1000 and
        // expired from second 1001.
        return if (now > getExpiration()) {
            Logger.error("JwtToken", "JWT token is expired. Expired at: ${getExpiration()}")
            true
        } else {
            false
        }
    }

    fun isHeaderValid(): Boolean {
        return isAlgorithmSupported() && matchesType(type)
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class, InvalidParameterSpecException::class)
    fun verifySignature(key: JwtKey?): Boolean {
        // A null key, for example when no kid matched, returns false without calling the verifier.
        // Exceptions from verifyToken propagate to the caller.
        return key?.let { NetworkSetup.verifyToken(this, it) } ?: false
    }

    private fun isAlgorithmSupported(): Boolean {
        return supportedAlgorithms.contains(this.getAlgorithm())
    }

    private fun matchesType(type: TokenType): Boolean {
        val tokenTypeHeader = headerJSON.getString("typ")
        return when (type) {
            TokenType.ACCESS -> tokenTypeHeader == "at+jwt"
            TokenType.REFRESH -> tokenTypeHeader == "rt+jwt"
            // Dispatch tokens accept any typ value, so only the algorithm is checked for them.
            TokenType.DISPATCH -> true
        }
    }

    suspend fun isValid(): Boolean {
        // parse must run first because isExpired and getKeyForSignature read the fields it sets.
        // Short-circuiting also means an expired token never triggers a key fetch.
        if(!this.parse() || this.isExpired()) return false
        return this.verifySignature(this.getKeyForSignature())
    }

    fun applyAdditionalClaims() {
        // If the "add" object is missing, nothing changes. Only non-empty values overwrite the
        // global settings, so an empty string leaves the current URL in place.
        this.payloadJSON.getObject("add")?.apply {
            val conn = getString("conn")
            if (conn.isNotEmpty()) AppSettings.connectUrl = conn

            val gpn = getString("gpn")
            if (gpn.isNotEmpty()) AppSettings.gpnUrl = gpn

            val sdns = getString("sdns")
            if (sdns.isNotEmpty()) AppSettings.strongDnsUrl = sdns
        }
    }

    suspend fun getKeyForSignature(): JwtKey? {
        // Keys are fetched from the issuer when it is a server the app knows (buildJwksUrl), with a
        // separate flag for dispatch tokens. No matching kid yields null, which verifySignature
        // treats as failure.
        return JwtTokenManager.getKeys(this.type == TokenType.DISPATCH, this.getIssuer()).find { it.kid == this.getKid() }
    }

    override fun toString(): String {
        return "JwtToken(token=$token, type=$type)"
    }

    /**
     * Equality and hashCode use only the raw token text and the type, so parsed state plays no
     * part.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JwtToken) return false

        if (token != other.token) return false
        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        var result = token.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }

    companion object {
        /**
         * This only constructs the token. Callers still need parse or isValid before using the
         * accessors.
         */
        fun create(token: String, type: TokenType): JwtToken {
            return JwtToken(token, type)
        }
    }
}
