/*
 * Prepares requests for one BdMelnoRex in two shapes: REST calls get a single merged parameter
 * object, and other calls get the caller's params plus a separate connect-source object.
 */
package melnorex

import com.bd.android.shared.cloudcom.BdMelnoRex
import com.bd.android.shared.cloudcom.BdMelnoRexResponse
import connect.login.PdiBuilder
import org.json.JSONException
import org.json.JSONObject

/**
 * Wraps one BdMelnoRex. config is read once from PdiBuilder.getPdi(appId) at construction and may
 * be null.
 */
internal class MelnoRexClient(appId: String) {

    private val melnoRex = BdMelnoRex()

    var config: JSONObject? = PdiBuilder.getPdi(appId)

    @Throws(JSONException::class)
    fun withConnectSource(params: JSONObject?): JSONObject? {
        val connectSourceData = JSONObject()

        // connect_source must be a JSONObject or the cast throws; app_id and device_id come from
        // it and fall back to config, while user_token comes only from config. Example:
        // {app_id:"a"} with config {device_id:"d", user_token:"t"} yields all three.
        if (params?.has("connect_source") == true) {
            val connectSourceInfo = params["connect_source"] as JSONObject

            val appIdSource = config.optNonBlank("app_id")
            val deviceIdSource = config.optNonBlank("device_id")

            val appId = connectSourceInfo.optNonBlank("app_id")
            // putOpt skips null values, so when all three values are missing the object stays
            // empty and config is returned instead.
            connectSourceData.putOpt("app_id", appId ?: appIdSource)

            val deviceId = connectSourceInfo.optNonBlank("device_id")
            connectSourceData.putOpt("device_id", deviceId ?: deviceIdSource)

            val userToken = config.optNonBlank("user_token")
            connectSourceData.putOpt("user_token", userToken)
        }

        if (connectSourceData.length() != 0) {
            return connectSourceData
        }

        // No connect source given: fall back to the stored config
        return config
    }

    @Throws(JSONException::class)
    fun buildParams(params: JSONObject?, skipConnectSource: Boolean): JSONObject {
        val finalParams = JSONObject()

        // Copies only top-level keys, so nested objects stay shared with params, then replaces any
        // caller connect_source with the merged one.
        params?.keys()?.forEach { key ->
            finalParams.put(key, params.get(key))
        }

        if (!skipConnectSource) {
            finalParams.put("connect_source", withConnectSource(params))
        }

        return finalParams
    }

    fun JSONObject?.optNonBlank(key: String): String? {
        if (this != null) {
            val value: String? = optString(key)
            if (!value.isNullOrBlank() && value.isNotEmpty()) {
                return value
            }
        }

        return null
    }

    @Suppress("SameParameterValue")
    @Throws(JSONException::class)
    fun request(
        service: String,
        method: String,
        params: JSONObject?,
        doRest: Boolean = false,
        skipConnectSource: Boolean = false
    ): BdMelnoRexResponse? {
        if (doRest) {
            // Service "svc" with method "m" becomes "svc/m"; an empty method sends "svc" alone.
            val finalService = if (method.isNotEmpty()) "$service/$method" else service
            return melnoRex.request(finalService, buildParams(params, skipConnectSource))
        }
        val finalParams = if (skipConnectSource) null else withConnectSource(params)
        return melnoRex.request(service, method, params, finalParams)
    }

    fun setServerName(serverName: String) {
        melnoRex.setServerName(serverName)
    }

    companion object
}
