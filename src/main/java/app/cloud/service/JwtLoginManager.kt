/*
 * Logs a client in through a dispatch step and manages its JWT access and refresh tokens. Each
 * login entry point builds a JSON payload for performDispatchTokenRequest, which calls the
 * dispatch RPC, stores the returned service URLs and validates the dispatch token. fetchTokens
 * then exchanges that token for access and refresh tokens, which handleTokenRefreshResult passes
 * to JwtTokenManager. Tokens, their expiry and the refresh endpoint are shared state in
 * AppSettings. getAccessToken throws on failure, while the other public methods return an
 * ApiResponse that carries an ErrorInfo.
 */
package app.cloud.service

import cloud.altaria.JwtToken
import cloud.altaria.JwtToken.TokenType
import cloud.altaria.JwtTokenManager
import kotlinx.datetime.Clock
import settings3.AppSettings
import settings3.EnvironmentType
import support.Logger
import api.ApiResponse
import cloud.CloudException
import api.ErrorInfo
import json.JsonArray
import json.JsonPayload
import json.JsonPayloadUtils

object JwtLoginManager {
    
    // Format 1.0 carries a single "app_id"; format 2.0 carries an "apps" array of entries with "app_id".
    private fun matchesAppId(resultJson: JsonPayload, appId: String): Boolean {
        // A payload without "format_version" is treated as 1.0; any other version string leaves
        // returnedAppId null, so the check fails.
        val formatVersion = resultJson.getString("format_version", "1.0")
        var returnedAppId: String? = null
        
        when (formatVersion) {
            "1.0" -> {
                returnedAppId = resultJson.getStringOrNull("app_id")
            }
            "2.0" -> {
                val apps = resultJson.get("apps") as? JsonArray
                // The loop stops at the first matching entry; with no match returnedAppId keeps
                // the last entry's id, which differs from appId. Example: entries "a" and "b" with
                // appId "b" stop at index 1 and return true.
                if (apps != null && apps.size() != 0) {
                    for (i in 0 until apps.size()) {
                        val appEntry = apps.get(i)
                        returnedAppId = appEntry.getStringOrNull("app_id")
                        if (returnedAppId == appId) break
                    }
                }
            }
        }
        
        return returnedAppId != null && returnedAppId == appId
    }
    /**
     * Like every login path, this returns the result of fetchTokens on success, so the caller
     * receives the token exchange response rather than the dispatch response.
     */
    suspend fun loginWithToken(userToken: String, appId: String): ApiResponse {
        val jsonData = JsonPayload()
        jsonData.put("token", userToken)
        return performDispatchTokenRequest(jsonData, appId)
    }
    
    suspend fun loginWithAuthorizationCode(
        authorizationCode: String, 
        partnerId: String,
        appId: String,
        verifier: String?,
        redirectUrl: String?
    ): ApiResponse {
        val jsonData = JsonPayload()
        jsonData.put("authorization_code", authorizationCode)
        jsonData.put("partner_id", partnerId)
        return performDispatchTokenRequest(jsonData, appId, verifier, redirectUrl)
    }
    
    suspend fun loginWithBootstrapToken(bootstrapToken: String, appId: String): ApiResponse {
        val jsonData = JsonPayload()
        jsonData.put("bootstrap_token", bootstrapToken)
        // Only the bootstrap path sets isAutoLogin, so only it checks the app id returned by
        // dispatch.
        return performDispatchTokenRequest(jsonData, appId, isAutoLogin = true)
    }
    
    /**
     * Returns the stored token while it has more than refreshIntervalSeconds left, otherwise
     * refreshes first. Example: expiry 1000, now 700 and interval 300 give 300, which is not
     * greater than 300, so a refresh runs.
     */
    suspend fun getAccessToken(): String {
        val accessToken = AppSettings.accessToken
        if (accessToken.isEmpty()) {
            throw IllegalStateException("Access token is empty")
        }
        
        val expiration = AppSettings.jwtExpirationTime
        val now = Clock.System.now().epochSeconds
        val timeUntilExpiration = expiration - now
        val refreshInterval = AppSettings.refreshIntervalSeconds
        
        if (timeUntilExpiration > refreshInterval) {
            return accessToken
        }
        
        val result = refreshTokens()
        
        // 409 also arrives for a 401 from the refresh endpoint or for a 200 with invalid tokens,
        // because refreshTokens builds those through buildErrorResponse, whose default code is
        // 409.
        if (result.statusCode == 409) {
            MelnoRexUtils.reportAuthentication("BLACKLISTED_TOKEN", result.error?.message)
            throw CloudException.Unauthorized("BLACKLISTED_TOKEN")
        }
        
        // Any other error, such as -107 for a null response, becomes a ServerFailure that carries
        // the response status code.
        result.error?.let { 
            throw CloudException.ServerFailure(it.message ?: "Unknown error", result.statusCode)
        }
        
        // The token is read again from AppSettings instead of reusing the earlier value, so an
        // empty value after a refresh is reported as a failure.
        val refreshedAccessToken = AppSettings.accessToken
        if (refreshedAccessToken.isEmpty()) {
            throw CloudException.ServerFailure("Access token is empty after refresh", -1)
        }
        return refreshedAccessToken
    }
    
    suspend fun refreshTokens(): ApiResponse {
        Logger.info("JWT_LOGIN_MANAGER", "Going to refresh access token..")
        val jsonData = JsonPayload()
        val refreshToken = AppSettings.refreshToken
        jsonData.put("code", refreshToken)
        jsonData.put("grant", "refresh_token")
        
        val communicator = SharedMelnoRex()
        val refreshEndpoint = AppSettings.refreshEndpoint
        // A null response becomes error -107 without any status handling.
        val response = communicator.sendJsonPayload(refreshEndpoint, jsonData)
            ?: return ApiResponse(null, ErrorInfo(-107, "Response is null"))
        
        val statusCode = response.statusCode
        
        when (statusCode) {
            200 -> {
                val responseBody = response.body
                // A 200 response whose body is missing or not a JSON object falls through and is
                // returned unchanged.
                if (responseBody != null && JsonPayloadUtils.isJsonObject(responseBody)) {
                    val resultJson = JsonPayload(responseBody)
                    if (!handleTokenRefreshResult(resultJson)) {
                        return buildErrorResponse(responseBody)
                    }
                }
            }
            else -> {
                // Only 401 and 409 are converted; any other status is returned as received.
                if (isAuthErrorStatus(statusCode)) {
                    return buildErrorResponse(response.body)
                }
            }
        }
        
        return response
    }

    private suspend fun fetchTokens(token: String?, appId: String, verifier: String?, redirectUrl: String?): ApiResponse {
        val jsonData = JsonPayload()
        jsonData.put("code", token)
        jsonData.put("app_id", appId)
        jsonData.put("grant", "registration_token")
        
        if (verifier != null) jsonData.put("verifier", verifier)
        if (redirectUrl != null) jsonData.put("redirect_url", redirectUrl)
        
        val communicator = SharedMelnoRex()
        val response = communicator.sendJsonPayload("/connect/auth/v1/tokens", jsonData)
            ?: return ApiResponse(null, ErrorInfo(-107, "Response is null"))
        
        val statusCode = response.statusCode
        
        when (statusCode) {
            200 -> {
                val responseBody = response.body
                if (responseBody != null && JsonPayloadUtils.isJsonObject(responseBody)) {
                    val resultJson = JsonPayload(responseBody)
                    if (!handleTokenRefreshResult(resultJson)) {
                        // Unlike refreshTokens, which uses the 409 default, invalid tokens here
                        // report -1001 with a specific message.
                        return buildErrorResponse(responseBody, "Invalid tokens after refresh/fetch", -1001)
                    }
                }
            }
            else -> {
                if (isAuthErrorStatus(statusCode)) {
                    return buildErrorResponse(response.body)
                }
            }
        }
        
        return response
    }

    suspend fun getNewTokenForSwitchContextJWT(contextId: String, appId: String): ApiResponse {
        val communicator = SharedMelnoRex()
        val jsonData = JsonPayload()
        
        jsonData.put("context_id", contextId)
        jsonData.put("token", AppSettings.accessToken)
        jsonData.put("app_id", appId)
        
        val response = communicator.sendJsonPayload("connect/auth/v1/switch_context", jsonData)
            ?: return ApiResponse(null, ErrorInfo(-107, "Response is null"))
        
        val statusCode = response.statusCode
        val responseBody = response.body
        
        // A missing or non-JSON body is returned before the status is inspected, so even a 401 or
        // 409 without a JSON body is not converted.
        if (responseBody == null || !JsonPayloadUtils.isJsonObject(responseBody)) {
            return response
        }
        
        when (statusCode) {
            200 -> {
                val jsonResponse = JsonPayload(responseBody)
                // Both tokens are only validated here, and the response is returned unchanged once
                // both pass.
                val responseAccessToken = JwtToken(jsonResponse.getString("access_token"), TokenType.ACCESS)
                val responseRefreshToken = JwtToken(jsonResponse.getString("refresh_token"), TokenType.REFRESH)
                
                if (!responseAccessToken.isValid()) {
                    return buildErrorResponse(responseBody)
                }
                if (!responseRefreshToken.isValid()) {
                    return buildErrorResponse(responseBody)
                }
            }
            else -> {
                if (isAuthErrorStatus(statusCode)) {
                    return buildErrorResponse(responseBody)
                }
            }
        }
        
        return response
    }
    
    suspend fun revokeAccessToken(): ApiResponse {
        val jsonData = JsonPayload()
        jsonData.put("token", AppSettings.accessToken)
        
        val communicator = SharedMelnoRex()
        val response = communicator.sendJsonPayload("/connect/auth/v1/revoke", jsonData)
            ?: return ApiResponse(null, ErrorInfo(-107, "Response is null"))
        
        val statusCode = response.statusCode
        
        when (statusCode) {
            200 -> {
                val responseBody = response.body
                if (responseBody != null && JsonPayloadUtils.isJsonObject(responseBody)) {
                    val resultJson = JsonPayload(responseBody)
                    // Only status 0 clears the stored access token; any other status still returns
                    // the 200 response without an error.
                    val revokeStatus = resultJson.getInt("status")
                    if (revokeStatus == 0) {
                        AppSettings.removeAccessToken()
                    }
                }
            }
            else -> {
                if (isAuthErrorStatus(statusCode)) {
                    return buildErrorResponse(response.body)
                }
            }
        }
        return response
    }

    suspend fun revokeRefreshToken(): ApiResponse {
        val jsonData = JsonPayload()
        jsonData.put("token", AppSettings.refreshToken)
        
        val communicator = SharedMelnoRex()
        val response = communicator.sendJsonPayload("/connect/auth/v1/revoke", jsonData)
            ?: return ApiResponse(null, ErrorInfo(-107, "Response is null"))

        val statusCode = response.statusCode

        when (statusCode) {
            200 -> {
                val responseBody = response.body
                if (responseBody != null && JsonPayloadUtils.isJsonObject(responseBody)) {
                    val resultJson = JsonPayload(responseBody)
                    val revokeStatus = resultJson.getInt("status")
                    if (revokeStatus == 0) {
                        // Mirrors revokeAccessToken but clears the refresh token.
                        AppSettings.removeRefreshToken()
                    }
                }
            }
            else -> {
                if (isAuthErrorStatus(statusCode)) {
                    return buildErrorResponse(response.body)
                }
            }
        }
        return response
    }
    
    suspend fun revokeTokens(): ApiResponse {
        val firstToRevokeResponse = revokeAccessToken()
        // The access token is revoked first, and a failure there stops the sequence, so the
        // refresh token is left untouched.
        firstToRevokeResponse.error?.let { return firstToRevokeResponse }
        
        val secondToRevokeResponse = revokeRefreshToken()
        secondToRevokeResponse.error?.let { return secondToRevokeResponse }
        
        SharedMelnoRex.currentClientId()
        
        // On success the caller receives the refresh token revocation response.
        return secondToRevokeResponse
    }
    
    private fun buildErrorResponse(
        rawResponse: String?, 
        customErrorMessage: String? = null,
        customErrorCode: Int? = null
    ): ApiResponse {
        val errorMessage = customErrorMessage ?: "Invalid token"
        // Defaults describe a rejected token. Example: buildErrorResponse(null) gives status and
        // error code 409, message "Invalid token" and body "Response is null".
        val errorCode = customErrorCode ?: 409
        val errorInfo = ErrorInfo(errorCode, errorMessage)
        val result = ApiResponse(null, errorInfo)
        // statusCode is set to the error code, so callers that check statusCode, such as
        // getAccessToken, see the custom code.
        result.statusCode = errorCode
        result.body = rawResponse ?: "Response is null"
        return result
    }
    
    private suspend fun handleTokenRefreshResult(resultJson: JsonPayload): Boolean {
        // No access token stored yet means this is the first successful login.
        val isFirstRun = AppSettings.accessToken.isEmpty()
        val resultAccessToken = JwtToken.create(resultJson.getString("access_token"), TokenType.ACCESS)
        // Both handleToken calls run even when the access token is rejected, and the refresh token
        // is handled second.
        val isValidAccessToken = JwtTokenManager.handleToken(resultAccessToken)
        val resultRefreshToken = JwtToken.create(resultJson.getString("refresh_token"), TokenType.REFRESH)
        val isValidRefreshToken = JwtTokenManager.handleToken(resultRefreshToken)
        
        if (isValidAccessToken && isValidRefreshToken) {
            // The refresh endpoint is replaced only when both tokens are valid and the response
            // names one.
            resultJson.getStringOrNull("refresh_endpoint")?.let { AppSettings.refreshEndpoint = it }
            
            if (isFirstRun) {
                SharedMelnoRex.getSessionOrNull()
            }
            return true
        }
        return false
    }
    
    internal fun isAuthErrorStatus(statusCode: Int): Boolean {
        // Callers treat 401 and 409 as authentication failures and replace the response with
        // buildErrorResponse.
        return statusCode in listOf(409, 401)
    }

    private suspend fun performDispatchTokenRequest(
        jsonData: JsonPayload,
        appId: String,
        verifier: String? = null,
        redirectUrl: String? = null,
        isAutoLogin: Boolean = false
    ): ApiResponse {
        val communicator = SharedMelnoRex()
        
        // The server name is overridden only in the BETA environment.
        if (AppSettings.serverEnvironment == EnvironmentType.BETA) {
            communicator.setServerName(AppSettings.serverUrl)
        }
        
        val response = communicator.sendRpc("connect/dcr", "dispatch", jsonData)
            ?: return ApiResponse(null, ErrorInfo(-107, "Response is null"))
        
        when (response.statusCode) {
            200 -> {
                val responseBody = response.body
                if (responseBody != null && JsonPayloadUtils.isJsonObject(responseBody)) {
                    val resultJson = JsonPayload(responseBody)
                    
                    // The app id check runs before any URL is written, so a mismatched response
                    // changes no settings.
                    if (isAutoLogin && !matchesAppId(resultJson, appId)) {
                        return ApiResponse(null, ErrorInfo(-4005, "Incorrect app id"))
                    }
                    
                    AppSettings.gpnUrl = resultJson.getString("gpn_url")
                    AppSettings.connectUrl = resultJson.getString("connect_url")
                    AppSettings.strongDnsUrl = resultJson.getString("strongdns_url")
                    
                    val dispatchTokenString = resultJson.getStringOrNull("token")
                    // A missing token becomes an empty string, and handleToken decides whether it
                    // is accepted.
                    val tokenToHandle = JwtToken.create(dispatchTokenString.orEmpty(), TokenType.DISPATCH)
                    
                    // A rejected dispatch token stops the flow with -1000 before any token
                    // exchange, but the service URLs above are already stored.
                    if (!JwtTokenManager.handleToken(tokenToHandle)) {
                        return buildErrorResponse(responseBody, "Invalid dispatch token", -1000)
                    }
                    
                    // The dispatch token is exchanged for access and refresh tokens.
                    return fetchTokens(dispatchTokenString, appId, verifier, redirectUrl)
                }
            }
            // Only 409 is converted here; 401 and other statuses fall through and are returned as
            // received.
            409 -> {
                return buildErrorResponse(response.body)
            }
        }
        
        // A 200 whose body is missing or not a JSON object also reaches this return without
        // fetching tokens.
        return response
    }
}
