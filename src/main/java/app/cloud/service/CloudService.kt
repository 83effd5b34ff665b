package app.cloud.service

import api.ApiResponse
import api.ErrorInfo
import app.network.NetworkSetup
import auth.ConfigScope
import auth.TokenPair
import credentials.InvalidCredentialsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import settings3.AppSettings
import support.Logger
import java.io.IOException

/**
 * The HTTP transport behind SharedMelnoRex: JSON-RPC requests tried on each server of serverList in
 * turn, plain JSON posts and GETs to REST endpoints, and uploads to a given URI. With JWT enabled a
 * request carries the stored access token; a 401 refreshes the tokens once and sends it again.
 */
class CloudService {
    var serverList: List<String> = emptyList()
    var isJwtEnabled: Boolean = false

    private val client: OkHttpClient by lazy { NetworkSetup.createHttpClient() }

    fun pause() {
        paused.value = true
    }

    fun resume() {
        paused.value = false
    }

    fun clearTokens() {
        AppSettings.removeAccessToken()
        AppSettings.removeRefreshToken()
    }

    /** A JSON-RPC request: the reply's result (or error) is parsed into the response. */
    suspend fun sendRequest(service: String?, payload: String, contentType: String? = null, serverName: String? = null): ApiResponse {
        val servers = serverName?.let { listOf(it) } ?: serverList
        for (server in servers) {
            val url = MelnoRexUtils.createServiceUrl(server, service, serverName != null)
            val reply = post(url, service, payload, contentType) ?: continue
            return MelnoRexUtils.toResponse(reply.second, false, requestId(payload), reply.first)
        }
        return noServer()
    }

    /**
     * A JSON body posted to a REST service (the token services and partner sign-in, so no access
     * token is attached): the reply body is returned as it is.
     */
    suspend fun sendJsonPayload(service: String?, payload: String, contentType: String?, serverName: String?): ApiResponse {
        val server = serverName ?: serverList.firstOrNull() ?: return noServer()
        val url = MelnoRexUtils.createServiceUrl(server, service, serverName != null)
        val reply = post(url, null, payload, contentType) ?: return noServer()
        return restResponse(reply.first, reply.second)
    }

    /** A GET of a full URL with the params as query. */
    suspend fun sendToEndpoint(endpoint: String, params: Map<String, String>, isJwtServiceRequest: Boolean): ApiResponse {
        val url = endpoint.toHttpUrlOrNull()?.newBuilder()?.apply {
            params.forEach { (key, value) -> addQueryParameter(key, value) }
        }?.build() ?: return ApiResponse(null, ErrorInfo(-100, "Invalid URL: $endpoint"))
        val builder = Request.Builder().url(url).get()
        val reply = execute(builder, if (isJwtServiceRequest) null else endpoint) ?: return noServer()
        return restResponse(reply.first, reply.second)
    }

    /** A request to one given server; the raw body is returned with the HTTP status. */
    suspend fun requestAsk(queryID: Int, server: String, service: String?, payload: String, contentType: String): ApiResponse {
        val url = MelnoRexUtils.createServiceUrl(server, service, false)
        val reply = post(url, service, payload, contentType) ?: return noServer()
        Logger.info("BdMelnoRexWrapper", "answer for ($queryID): HTTP ${reply.first}")
        return ApiResponse(reply.second).apply { setHttpStatus(reply.first) }
    }

    /** Posts the bytes to the URI a katastif add returned. */
    suspend fun uploadImage(imageByteArray: ByteArray, uri: String, id: String): ApiResponse {
        val builder = try {
            Request.Builder().url(uri)
                .post(imageByteArray.toRequestBody("application/octet-stream".toMediaType()))
        } catch (e: IllegalArgumentException) {
            return ApiResponse(null, ErrorInfo(-100, "Invalid upload URI: $uri"))
        }
        Logger.info("BdMelnoRexWrapper", "uploading $id (${imageByteArray.size} bytes)")
        // The URI names the storage the add call chose, so no access token goes with the bytes.
        val reply = execute(builder, null) ?: return noServer()
        return restResponse(reply.first, reply.second)
    }

    private suspend fun post(url: String, service: String?, payload: String, contentType: String?): Pair<Int, String?>? {
        val builder = try {
            Request.Builder().url(url)
                .post(payload.toRequestBody((contentType ?: "application/json").toMediaType()))
        } catch (e: IllegalArgumentException) {
            Logger.warn("BdMelnoRexWrapper", "Invalid URL: $url")
            return null
        }
        return execute(builder, service)
    }

    /**
     * Sends the request with the client headers (and the access token when JWT is on for this
     * service); null when no reply came. A 401 refreshes the tokens once and sends it again.
     */
    private suspend fun execute(builder: Request.Builder, service: String?): Pair<Int, String?>? {
        paused.first { !it }
        SharedMelnoRex.currentClientId()?.let { builder.header("X-Nimbus-ClientId", it) }
        builder.header("X-Nimbus-UUID", AppSettings.clientUuid)
        MelnoRexUtils.getUserAgent()?.let { builder.header("User-Agent", it) }
        val useToken = isJwtEnabled && AppSettings.isJwtEnabled && service != null &&
            !MelnoRexUtils.isNonJwtService(service)
        if (useToken) {
            val tokens = ConfigJwtResultLambda()()
            if (tokens.accessToken.isNotEmpty()) builder.header("Authorization", "Bearer ${tokens.accessToken}")
        }
        var reply = call(builder) ?: return null
        if (useToken && reply.first == 401) {
            val tokens = with(ConfigJwtLambda(this)) { ConfigScope().invoke() } ?: return reply
            builder.header("Authorization", "Bearer ${tokens.accessToken}")
            reply = call(builder) ?: return null
        }
        return reply
    }

    private suspend fun call(builder: Request.Builder): Pair<Int, String?>? = withContext(Dispatchers.IO) {
        try {
            client.newCall(builder.build()).execute().use { response -> Pair(response.code, response.body?.string()) }
        } catch (e: IOException) {
            Logger.warn("BdMelnoRexWrapper", "Request failed: ${e.message}")
            null
        }
    }

    private fun restResponse(status: Int, body: String?): ApiResponse {
        val error = if (status in 200..299) null else ErrorInfo(status, "HTTP error $status", body)
        return ApiResponse(body, error).apply { setHttpStatus(status) }
    }

    private fun noServer(): ApiResponse =
        ApiResponse(null, ErrorInfo(-102, "No server could be reached")).apply { setHttpStatus(-102) }

    private fun requestId(payload: String): Int = try {
        json.JsonPayload(payload).getInt("id")
    } catch (e: Exception) {
        0
    }

    companion object {
        /** The refresh running now, shared by every request that met a 401. */
        private var currentRefreshJob: Deferred<TokenPair?>? = null
        private val refreshMutex = Mutex()
        private val paused = MutableStateFlow(false)
    }

    class AskResultLambda(private val token: String) {
        /**
         * The refresh-token half of the pair is always empty.
         */
        suspend operator fun invoke(): TokenPair = TokenPair(this.token, "")
    }

    class ConfigJwtLambda(private val cloud: CloudService) {
        suspend fun ConfigScope.invoke(): TokenPair? {
            // A refresh that is already running is awaited without taking the lock, so concurrent
            // callers share one result.
            val existingJob = currentRefreshJob
            if (existingJob != null && existingJob.isActive) {
                return existingJob.await()
            }
            // Only one refresh runs at a time; later callers wait on the running job
            val deferredResult = refreshMutex.withLock {
                var job = currentRefreshJob
                if (job == null || !job.isActive) {
                    // The job runs in its own scope, so cancelling the caller that started it
                    // does not cancel the shared refresh.
                    job = CoroutineScope(Dispatchers.IO).async {
                        val jwtResult = JwtLoginManager.refreshTokens()
                        // On an auth error the stored tokens are cleared, the event is reported
                        // and every waiting caller receives null.
                        if (JwtLoginManager.isAuthErrorStatus(jwtResult.statusCode)) {
                            Logger.warn("BdMelnoRexWrapper", "Invalid token for refresh tokens. Publishing INVALID_TOKEN event! HttpCode: ${jwtResult.statusCode}")
                            cloud.clearTokens()
                            MelnoRexUtils.reportAuthentication(
                                "BLACKLISTED_TOKEN",
                                jwtResult.error?.message
                            )
                            InvalidCredentialsManager.instance.sendEvent("BLACKLISTED_TOKEN")
                            return@async null
                        }
                        // The returned pair is read back from AppSettings, not taken from
                        // jwtResult.
                        val newAccess = AppSettings.accessToken
                        val newRefresh = AppSettings.refreshToken
                        Logger.info("BdMelnoRexWrapper", "TOKENS WERE REFRESHED")
                        MelnoRexUtils.reportAuthentication()
                        TokenPair(newAccess, newRefresh)
                    }
                    currentRefreshJob = job
                }
                job
            }

            return try {
                deferredResult.await()
            } finally {
                refreshMutex.withLock {
                    // Identity check: clear the slot only if it still holds this job, so a newer
                    // refresh started meanwhile is kept.
                    if (currentRefreshJob === deferredResult) {
                        currentRefreshJob = null
                    }
                }
            }
        }
    }

    class ConfigJwtResultLambda {
        suspend operator fun invoke(): TokenPair = TokenPair(AppSettings.accessToken, AppSettings.refreshToken)
    }
}
