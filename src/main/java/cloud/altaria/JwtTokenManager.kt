/*
 * Fetches and parses JSON Web Key sets, and records validated tokens in app settings. getKeys
 * builds a key-set URL with buildJwksUrl, requests it through SharedMelnoRex and decodes the
 * "keys" array with parseKeys. A missing URL, a request error or a null body each yields an empty
 * list. handleToken checks a token; valid access and refresh tokens are stored in AppSettings, and
 * access tokens also apply their extra claims. The object keeps no state of its own.
 */
package cloud.altaria

import app.cloud.service.MelnoRexUtils
import app.cloud.service.SharedMelnoRex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import settings3.AppSettings
import settings3.EnvironmentType
import support.Logger
import support.logIfEmpty
import json.JsonPayload

object JwtTokenManager {
    suspend fun getKeys(isDispatch: Boolean, iss: String?): List<JwtKey> {
        val jwksUrl = buildJwksUrl(isDispatch, iss)

        if (jwksUrl.isNullOrEmpty()){
            Logger.warning("JwtTokenManager", "Invalid URL for getting keys")
            return emptyList()
        }

        val response = SharedMelnoRex().sendToEndpoint(jwksUrl, emptyMap(), true)
        if (response.error != null) {
            Logger.warning("JwtTokenManager", "getKeys: Error getting keys: ${response.error}")
            return emptyList()
        }

        return parseKeys(response.body ?: return emptyList())
    }

    fun buildJwksUrl(isDispatch: Boolean, iss: String?): String?{
        // The issuer is read before the signature is checked, so keys are fetched only from a
        // server the app already talks to: the configured, dispatched or connect server.
        val knownServers = (AppSettings.dispatchList + AppSettings.serverUrl + AppSettings.connectUrl)
            .filter { it.isNotEmpty() }.map { MelnoRexUtils.normalizeServerUrl(it) }
        // An issuer counts only if its normalized form matches a known server; otherwise
        // derivedBaseUrl stays null and, unless dispatching, the method returns null.
        var derivedBaseUrl = iss?.takeIf { it.isNotEmpty() && MelnoRexUtils.normalizeServerUrl(it) in knownServers }

        // For dispatch the issuer is ignored and the configured server URL is used; only outside
        // beta is an empty URL logged.
        if (isDispatch) {
            derivedBaseUrl = if (AppSettings.serverEnvironment == EnvironmentType.BETA){
                AppSettings.serverUrl
            } else {
                AppSettings.serverUrl.logIfEmpty("JwtTokenManager", "Server URL is empty")
            }
        }

        if (!derivedBaseUrl.isNullOrEmpty()) {
            val builtUrl = StringBuilder(derivedBaseUrl)
            if (!derivedBaseUrl.endsWith("/")){
                builtUrl.append("/")
            }
            if (isDispatch) {
                builtUrl.append("connect/dcr/.well-known/jwks.json")
            } else {
                builtUrl.append("jwks.json")
            }
            return builtUrl.toString()
        }

        return null
    }

    /**
     * Returns the result of isValid unchanged; tokens are stored only when it is true.
     */
    suspend fun handleToken(jwtToken: JwtToken): Boolean{
        val isTokenValid = jwtToken.isValid()

        if (isTokenValid) {
            when (jwtToken.type){
                JwtToken.TokenType.ACCESS -> {
                    AppSettings.accessToken = jwtToken.token

                    // Update the URLs and saved token, only if the access token is valid.
                    jwtToken.applyAdditionalClaims()
                    Logger.info("JwtTokenManager", "Token type: ${jwtToken.type} is valid. Update URLs and saved token")
                }
                JwtToken.TokenType.REFRESH -> {
                    AppSettings.refreshToken = jwtToken.token
                    Logger.info("JwtTokenManager", "Token type: ${jwtToken.type} is valid. Saved token")
                }
                JwtToken.TokenType.DISPATCH -> {
                    // This token is valid, there is no extra stuff we need to do with it anywhere except here.
                    Logger.info("JwtTokenManager","Token type: ${jwtToken.type} is valid. Will use it!")
                }
            }
        } else {
            Logger.warning("JwtTokenManager", "Token type: ${jwtToken.type} is invalid!")
        }

        return isTokenValid
    }

    fun parseKeys(response: String): List<JwtKey>{
        val result = mutableListOf<JwtKey>()

        // A missing "keys" array gives an empty result, but any element that fails to decode makes
        // decodeFromString throw out of this method.
        val jsonArray =  JsonPayload(response).getArray("keys") ?: JsonArray(listOf())
        jsonArray.forEach {
            result.add(Json.decodeFromString<JwtKey>(it.toString()))
        }

        return result
    }
}
