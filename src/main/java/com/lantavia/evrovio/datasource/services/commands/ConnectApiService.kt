package com.lantavia.evrovio.datasource.services.commands

import melnorex.MelnoRexClient
import com.bd.android.shared.cloudcom.BdMelnoRexResponse
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import org.json.JSONObject

object ConnectApiService {

    /**
     * Sends a cloud request to the specified host.
     *
     * @param host The target host.
     * @param service The service name for the request.
     * @param method The method to be called.
     * @param params The data to be sent in the request.
     * @param callback Callback function to handle the response.
     * @throws Exception If the app ID is null.
     */
    @Throws(Exception::class)
    fun request(
        host: String,
        service: String,
        method: String,
        params: JSONObject,
        callback: (BdMelnoRexResponse?) -> Unit,
    ) {
        // A new client is created for every call. The response is handed to the callback on the
        // calling thread once request returns. With no app ID, the callback is never invoked and
        // an exception is thrown instead.
        EvroVioProvider.appId?.let {
            val melnoRexClient = MelnoRexClient(it)
            melnoRexClient.setServerName(host)
            callback(melnoRexClient.request(service, method, params))
        } ?: throw Exception("Error! App ID is null")
    }

    /**
     *  Sends a cloud request to the specified host with the flow rest implementation
     *
     *  @param host The target host.
     *  @param service The service name for the request.
     *  @param method The method to be called.
     *  @param params The data to be sent in the request.
     *  @param doRest Whether the request goes through the rest flow.
     *  @param callback Callback function to handle the response.
     *  @throws Exception If the app ID is null.
     * */
    @Throws(Exception::class)
    fun requestDoRest(
        host: String,
        service: String,
        method: String,
        params: JSONObject,
        doRest: Boolean,
        callback: (BdMelnoRexResponse?) -> Unit,
    ) {
        EvroVioProvider.appId?.let {
            val melnoRexClient = MelnoRexClient(it)
            melnoRexClient.setServerName(host)
            // Same as request, except doRest is forwarded to the client to select the rest flow.
            callback(melnoRexClient.request(service, method, params, doRest))
        } ?: throw Exception("Error! App ID is null on doRest flow")
    }
}
