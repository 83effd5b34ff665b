/*
 * Builds cloud service URLs, turns raw response text into ApiResponse objects, strips user_token
 * pairs from JSON text and sends authentication analytics events. createServiceUrl picks a base
 * URL from AppSettings' JWT flag and substring matches against the service lists, then joins it
 * with the service path through joinUrl. toResponse runs parseServerResponse, which sends JSON
 * objects and arrays to their own parsers, and then stamps HTTP status and raw body onto the
 * result. The user agent is shared mutable state on this singleton, with no locking.
 */
package app.cloud.service

import analytics2.AnalyticsEvent
import events.EventsManager
import json.JsonArray
import json.JsonPayloadUtils
import json.JsonPayload
import api.ApiResponse
import api.ErrorInfo
import settings3.AppSettings
import support.Logger
import support.logIfEmpty

internal object MelnoRexUtils {
    /**
     * Stays null until setUserAgent runs.
     */
    private var userAgent: String? = null

    /**
     * Matched by substring in isConnectService, so a service such as "lid/login" counts through
     * "lid".
     */
    private val jwtConnectServices: List<String> = listOf(
        "connect",
        "lid",
        "ncc",
        "katastif",
        "strongdns"
    )

    /**
     * createServiceUrl checks this list first, so a match here keeps the caller's base URL even
     * with JWT enabled.
     */
    private val noJwtServices: List<String> = listOf(
        "dcr",
        "default_app_settings",
        "bdnc/config",
        "karma/input"
    )

    private val ignoredServices: List<String> = listOf(
        "karma/input",
        "default_app_settings",
        "bucket-testing",
        "bdnc/config"
    )

    private fun joinUrl(url: String, service: String): String {
        val fullService = if (url.endsWith("/")) {
            if (service.startsWith("/")) service.substring(1) else service
        } else {
            if (!service.startsWith("/")) "/$service" else service
        }
        val fullUrl = url + fullService
        return if (fullUrl.endsWith("/")) fullUrl.substring(0, fullUrl.length - 1) else fullUrl
    }

    /**
     * A null body yields error -107 with the given status and no raw text. Every other path
     * returns a response carrying the status and the raw body.
     */
    fun toResponse(
        serverResponse: String?,
        isTokenService: Boolean,
        requestId: Int,
        status: Int,
    ): ApiResponse {
        if (serverResponse != null) {
            val parsedResponse = parseServerResponse(serverResponse)
            val errorInfo = parsedResponse.error
            if (errorInfo != null) {
                // 32004 or a 409 on a JWT service request means wrong credentials
                if (errorInfo.getCode() != 32004 && (!isTokenService || status != 409)) {
                    val returnValue = ApiResponse(error = errorInfo)
                    returnValue.setHttpStatus(status)
                    returnValue.setRawResponse(serverResponse)
                    return returnValue
                }
                // Both credential cases end with status 409, whatever status came in; code 32004
                // at status 200 comes back as 409.
                Logger.warn("BdMelnoRexWrapper", "Wrong credentials for request: ($requestId)")
                val apiResponse = ApiResponse(error = errorInfo)
                apiResponse.setHttpStatus(409)
                apiResponse.setRawResponse(serverResponse)
                return apiResponse
            }
            if (parsedResponse.getResult() != null) {
                parsedResponse.setHttpStatus(status)
                parsedResponse.setRawResponse(serverResponse)
                return parsedResponse
            }
            // As a fallback, the whole body text becomes the result.
            val response = ApiResponse(result = serverResponse)
            response.setHttpStatus(status)
            response.setRawResponse(serverResponse)
            return response
        }
        val response =
            ApiResponse(result = null, error = ErrorInfo(-107, "Error while reading server response", null))
        response.setHttpStatus(status)
        return response
    }

    /**
     * With customUrl, url and the service are joined as given, and a null service only trims a
     * trailing slash. Otherwise JWT off or a noJwtServices match keeps url, a connect match uses
     * connectUrl, and anything else uses gpnUrl. With JWT on, "lid/login" gives connectUrl +
     * "/lid/login".
     */
    fun createServiceUrl(url: String, service: String?, customUrl: Boolean): String {
        var cloudUrl = url
        if (customUrl) {
            return joinUrl(cloudUrl, service ?: "")
        }
        // A null or empty service returns url untouched, without joinUrl's trailing-slash trim.
        if (service != null && service.isNotEmpty()) {
            val settings = AppSettings
            if (!settings.isJwtEnabled || isNonJwtService(service)) {
                Logger.info(
                    "MelnoRexUtils",
                    "createServiceURL: JWT is not enabled or is JWT service URL or is connect service default URL"
                )
            } else if (isConnectService(service)) {
                Logger.info("MelnoRexUtils", "createServiceURL: JWT is enabled and is connect service")
                cloudUrl = settings.connectUrl
            } else {
                Logger.info("MelnoRexUtils", "createServiceURL: JWT is enabled and is NOT connect service")
                cloudUrl = settings.gpnUrl
            }
            cloudUrl = joinUrl(cloudUrl, service)
            Logger.info("MelnoRexUtils", "createServiceURL: fullUrl: $cloudUrl")
        }
        return cloudUrl
    }

    /**
     * Both JSON paths attach the raw text, while plain text becomes the result without it;
     * toResponse sets raw text on whatever it returns.
     */
    fun parseServerResponse(serverResponse: String): ApiResponse {
        if (JsonPayloadUtils.isJsonObject(serverResponse)) {
            val response = parseJsonObjectResponse(serverResponse)
            response.setRawResponse(serverResponse)
            return response
        }
        if (!JsonPayloadUtils.isJsonArray(serverResponse)) {
            return ApiResponse(result = serverResponse)
        }
        val apiResponse = parseErrorArrayResponse(serverResponse)
        apiResponse.setRawResponse(serverResponse)
        return apiResponse
    }

    /**
     * Returns the first element with an error, checking a nested "error" object before status
     * "error". Otherwise the whole text is the result;
     * [{"status":"ok"},{"error":{"code":5,"message":"m"}}] gives code 5.
     */
    private fun parseErrorArrayResponse(serverResponse: String): ApiResponse {
        val parser = JsonArray(serverResponse)
        val length = parser.size()
        for (i in 0 until length) {
            val jObject = parser.get(i)
            val errorObj = jObject.getObject("error")
            if (errorObj != null) {
                val errorInfo = ErrorInfo(
                    errorObj.getInt("code"),
                    errorObj.getString("message"),
                    errorObj["data"].toString()
                )
                return ApiResponse(error = errorInfo)
            }
            val status = jObject.getString("status")
            if ("error" == status) {
                val errorInfo = ErrorInfo(
                    jObject.getInt("code"),
                    jObject.getString("message"),
                    jObject["data"].toString()
                )
                return ApiResponse(error = errorInfo)
            }
        }
        return ApiResponse(result = serverResponse)
    }

    /**
     * Precedence is a nested "error" object, then top-level status "error" with code, message and
     * data beside it, then the "result" member as text. If none of these is present, the whole
     * body is the result.
     */
    fun parseJsonObjectResponse(serverResponse: String): ApiResponse {
        val parser = JsonPayload(serverResponse)
        val errorObj = parser.getObject("error")
        if (errorObj != null) {
            val errorInfo = ErrorInfo(
                errorObj.getInt("code"),
                errorObj.getString("message"),
                errorObj["data"].toString()
            )
            return ApiResponse(error = errorInfo)
        }
        val status = parser.getString("status")
        if ("error" == status) {
            val errorInfo = ErrorInfo(
                parser.getInt("code"),
                parser.getString("message"),
                parser["data"].toString()
            )
            return ApiResponse(error = errorInfo)
        }
        val result = parser["result"]
        return if (result != null) {
            ApiResponse(result = result.toString())
        } else ApiResponse(result = serverResponse)
    }

    /**
     * Any list entry occurring anywhere in the service counts as a match, and the empty-list check
     * returns the same false as the loop would.
     */
    private fun isConnectService(service: String): Boolean {
        if (jwtConnectServices.isEmpty()) {
            return false
        }
        for (connectPartService in jwtConnectServices) {
            if (service.contains(connectPartService)) {
                return true
            }
        }
        return false
    }

    /**
     * Uses the same substring rule, so "bdnc/config/v2" matches.
     */
    internal fun isNonJwtService(service: String): Boolean {
        if (noJwtServices.isEmpty()) {
            return false
        }
        for (nonJwtPartService in noJwtServices) {
            if (service.contains(nonJwtPartService)) {
                return true
            }
        }
        return false
    }

    @JvmOverloads
    fun redactUserToken(payload: String, isTest: Boolean = false): String {
        var redactedPayload = payload
        val settings = AppSettings
        if (!settings.isJwtEnabled && !isTest) {
            return payload
        }

        // One alternative takes the pair with its trailing comma and the other with its leading
        // comma. So {"user_token":"x", "a":1} becomes { "a":1}, then {"a":1} after brace cleanup,
        // and {"a":1, "user_token":"x"} becomes {"a":1}.
        redactedPayload = "\"user_token\"\\s*:\\s*\"[^\"]*\"\\s*,?|,?\\s*\"user_token\"\\s*:\\s*\"[^\"]*\"".toRegex().replace(redactedPayload, "")
        redactedPayload = redactedPayload.replace("\\{\\s+".toRegex(), "{")
        redactedPayload = redactedPayload.replace("\\s+\\}".toRegex(), "}")
        // Every run of two or more whitespace characters in the text becomes one space.
        redactedPayload = redactedPayload.replace("\\s{2,}".toRegex(), " ")
        return redactedPayload
    }

    /**
     * Returns false only when a non-null service contains an ignoredServices entry, so null counts
     * as not ignored.
     */
    internal fun isNotIgnoredService(service: String?): Boolean {
        if (ignoredServices.isNotEmpty()) {
            for (ignoredPartService in ignoredServices) {
                if (service != null && service.contains(ignoredPartService)) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * A null failReason records success, and anything else records wrong_credentials. subReason is
     * added whenever it is non-null, even on success; ("expired") sends fail reason "expired".
     */
    fun reportAuthentication(failReason: String? = null, subReason: String? = null) {
        val authenticationStatus = if (failReason == null) "success" else "wrong_credentials"
        val payload = mutableMapOf(
            "authentication_type" to "jwt_validation",
            "authentication_status" to authenticationStatus
        )
        if (failReason != null) {
            payload["authentication_fail_reason"] = failReason
        }
        if (subReason != null) {
            payload["authentication_fail_subreason"] = subReason
        }
        EventsManager.trackEvent(AnalyticsEvent("m_account_authenticated", payload))
    }

    fun setUserAgent(userAgent: String) {
        MelnoRexUtils.userAgent = userAgent
    }

    fun getUserAgent(): String? {
        return userAgent
    }

    fun normalizeServerUrl(urlServer: String): String {
        if (urlServer.isEmpty()) {
            return AppSettings.serverUrl.logIfEmpty(
                /* tag = */ "MelnoRexUtils",
                /* message = */ "validateServerName Server URL is empty"
            )
        }
        var urlServer1 = urlServer
        if (!urlServer1.startsWith("http")) {
            urlServer1 = "https://$urlServer1"
        }
        if (urlServer1.endsWith("/")) {
            urlServer1 = urlServer1.substring(0, urlServer1.length - 1)
        }
        return urlServer1
    }
}
