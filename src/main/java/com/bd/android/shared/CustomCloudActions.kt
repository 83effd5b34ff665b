package com.bd.android.shared

import com.bd.android.shared.cloudcom.BdMelnoRex
import org.json.JSONObject

/**
 * One-off JSON-RPC calls to the cloud.
 */
object CustomCloudActions {

    /**
     * Calls method on service with params and the connect source (the PDI); returns the HTTP
     * status, or -1 when there was no response.
     */
    @JvmStatic
    fun sendCloudMessage(service: String, method: String, params: JSONObject?, connectSource: JSONObject?): Int {
        val response = BdMelnoRex().request(service, method, params, connectSource) ?: return -1
        return response.httpResponseCode
    }
}
