/*
 * SharedMelnoRex sends JSON-RPC 2.0 requests, raw payloads, queries and image uploads through a
 * CloudService transport held in the companion object. The companion also holds the server list.
 * Construction refills that list from AppSettings, then replaces the shared transport with a new
 * JWT-enabled CloudService that carries a copy of it. Before sending, request and requestJson
 * refresh the server list from bdnc/config once the stored refresh time is older than the
 * benchmark interval. The refresh is skipped once setServerName has pinned another server. Since
 * transport lives in the companion, pause, resume and every instance use the most recently
 * constructed transport.
 */
package app.cloud.service

import app.circuit.CircuitBreaker
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive
import settings3.AppSettings
import support.ObservableSet
import api.ApiResponse
import json.JsonPayload

class SharedMelnoRex {
    /**
     * Becomes true only in setServerName and is never cleared, so this instance stops refreshing
     * dispatch servers for good.
     */
    private var serverOverridden: Boolean = false
    private var serverName: String? = null
    private val enabled = true

    init {
        // resetServers has to run first so the new service receives the refreshed list instead of
        // stale entries.
        resetServers()
        val service = CloudService()
        service.serverList = serverList.toList()
        service.isJwtEnabled = true
        transport = service
    }

    suspend fun sendToEndpoint(endpoint: String, params: Map<String, String>, isJwtServiceRequest: Boolean): ApiResponse {
        return transport.sendToEndpoint(endpoint, params, isJwtServiceRequest)
    }

    /**
     * Build a JSON-RPC 2.0 request envelope:
     * {id, jsonrpc, method, params}
     */
    fun buildJsonRpc(method: String, params: JsonPayload, source: JsonPayload?): JsonPayload {
        val payload = JsonPayload()
        // Every envelope uses id 1, so responses cannot be matched to requests by id.
        payload.put("id", 1)
        payload.put("jsonrpc", "2.0")
        payload.put("method", method)
        if (source != null)
            // connect_source is written into the params object the caller passed in, not into a
            // copy made here.
            params.put("connect_source", source)
        payload.put("params", params)
        return payload
    }

    suspend fun sendJsonPayload(service: String?, payloadJson: JsonPayload): ApiResponse {
        // Unlike request and requestJson, this path does not refresh the dispatch list first.
        return transport.sendJsonPayload(service, payloadJson.toString(), null, serverName)
    }

    suspend fun sendRpc(service: String?, method: String, params: JsonPayload): ApiResponse {
        val rpc = buildJsonRpc(method, params, null)
        return sendJsonPayload(service, rpc)
    }

    private suspend fun refreshDispatchServersIfNeeded() {
        if (!enabled || serverOverridden) return

        val settings = AppSettings
        val nowMs = Clock.System.now().toEpochMilliseconds()
        val lastRefreshMs = settings.dispatchLastRefreshTime
        // abs keeps the age positive if the clock moved backwards; for example, now 1,000,000 ms
        // and last refresh 940,000 ms give 60 s, which with an interval of 120 returns early.
        val ageSeconds = kotlin.math.abs(nowMs - lastRefreshMs) / 1000
        val refreshIntervalSeconds = settings.dispatchBenchmarkInterval.toLong()
        if (ageSeconds < refreshIntervalSeconds) return

        // Try from server
        val requestData = JsonPayload("{}")
        val responseRaw = transport.sendRequest("bdnc/config", requestData.toString())
        // On a non-2xx response neither the list nor the timestamp changes, so the next request
        // tries again.
        if (isSuccessStatus(responseRaw.code)) {
            val body = responseRaw.body
            if (body != null) {
                val responseData = JsonPayload(body)
                val newInterval = responseData.getInt("benchmarkInterval")
                settings.dispatchBenchmarkInterval = newInterval
                val list = responseData.getArray("servers") ?: JsonArray(emptyList())
                serverList.clear()
                // The normalized root server URL always comes first, followed by the dispatch
                // servers from the response.
                val rootServerUrl = MelnoRexUtils.normalizeServerUrl(settings.serverUrl)
                if (serverList.contains(rootServerUrl).not()) serverList.add(rootServerUrl)
                val urls = mutableListOf<String>()
                val count = list.size
                for (i in 0..<count) {
                    val it = list[i]
                    val element = it.jsonPrimitive
                    var item = element.content
                    item = MelnoRexUtils.normalizeServerUrl(item)
                    // Repeats within the response are dropped while keeping first-seen order.
                    if (urls.contains(item).not())
                        urls.add(item)
                }
                serverList.addAll(urls)
                val servers = serverList.toList()
                // The transport and the persisted dispatchList get the same snapshot, so the next
                // resetServers restores it.
                transport.serverList = servers
                AppSettings.dispatchList = servers
            }
            // The timestamp is stamped on any 2xx, even when the body is null and the list was
            // left untouched.
            AppSettings.dispatchLastRefreshTime = Clock.System.now().toEpochMilliseconds()
        }
    }

    suspend fun request(service: String?, method: String, params: JsonPayload, source: JsonPayload?): ApiResponse {
        // Refresh the dispatch server list from `bdnc/config` when it is stale.
        refreshDispatchServersIfNeeded()

        val payload = buildJsonRpc(method, params, source)
        return transport.sendRequest(service, payload.toString(), null, serverName)
    }

    suspend fun requestJson(service: String?, payloadJson: JsonPayload): ApiResponse {
        // Refresh the dispatch server list from `bdnc/config` when it is stale.
        refreshDispatchServersIfNeeded()

        return transport.sendRequest(service, payloadJson.toString(), null, serverName)
    }

    fun requestAsk(queryID: Int, server: String, service: String?, payload: String, contentType: String): ApiResponse {
        // runBlocking blocks the calling thread until the transport returns.
        return runBlocking {
            transport.requestAsk(queryID, server, service, payload, contentType)
        }
    }

    fun setServerName(serverName: String) {
        // Passing the configured serverUrl is a no-op, which keeps automatic dispatch refresh on.
        if (AppSettings.serverUrl == serverName) return
        serverOverridden = true
        this.serverName = serverName
    }

    suspend fun uploadImage(imageByteArray: ByteArray, uri: String, id: String): ApiResponse {
        return transport.uploadImage(imageByteArray, uri, id)
    }

    companion object {
        private var clientId: String? = null
        private val serverList = ObservableSet<String>()
        private var transport = CloudService()

        fun pause() {
            transport.pause()
        }

        fun resume() {
            transport.resume()
        }

        fun currentClientId(): String? = clientId

        /**
         * Initializes CircuitBreaker, then stores clientId for currentClientId and sets the user
         * agent.
         */
        fun configure(clientId: String, userAgent: String) {
            CircuitBreaker.init()
            this.clientId = clientId
            MelnoRexUtils.setUserAgent(userAgent)
        }

        /**
         * The range is inclusive, so 204 counts as success and 300 does not.
         */
        fun isSuccessStatus(status: Int): Boolean = status in 200..299

        fun isSuccessCode(code: Int): Boolean = isSuccessStatus(code)

        fun resetServers() {
            val settings = AppSettings
            val dispatchList = settings.dispatchList
            this.serverList.clear()
            this.serverList.addAll(dispatchList)
            // If no dispatch list was saved, the normalized serverUrl becomes the single entry.
            if (this.serverList.isEmpty) {
                this.serverList.add(MelnoRexUtils.normalizeServerUrl(settings.serverUrl))
            }
        }

        fun onFailure(t: Throwable?) {
            getSessionOrNull()
        }

        internal fun getSessionOrNull(): Any? {
            return null
        }

        fun setJwtEnabled(isJWT: Boolean) {
            AppSettings.isJwtEnabled = isJWT
        }
    }

}
