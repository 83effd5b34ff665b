/*
 * Exposes app settings and JWT credentials as properties over two PreferenceStores from
 * NetworkSetup. Token and URL strings live in the cached store, while flags, counters, the
 * expiration time, client id, server environment and dispatch list live in the shared store.
 * Getters read the store on each access; refreshIntervalSeconds is the one value held only in
 * memory. Setting accessToken also parses the token and updates jwtExpirationTime as a side
 * effect.
 */
package settings3

import app.network.NetworkSetup
import cloud.altaria.JwtToken
import json.JsonPayload
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object AppSettings {

    /** Java callers reach the object as AppSettings.instance. */
    @JvmField
    val instance: AppSettings = this

    private val dispatchStore: PreferenceStore = NetworkSetup.getSharedStorage()

    private val jwtStore: PreferenceStore = NetworkSetup.getCachedStorage()

    var accessToken: String
        get() = jwtStore["jwt.access_token"].orEmpty()
        set(token) {
            // The raw token is stored even if it cannot be parsed; in that case the previous
            // expiration time stays.
            jwtStore["jwt.access_token"] = token
            val jwtToken = JwtToken.create(token, JwtToken.TokenType.ACCESS)
            if (jwtToken.parse()) {
                jwtExpirationTime = jwtToken.getExpiration()
            }
        }

    var refreshToken: String
        get() = jwtStore["jwt.refresh_token"].orEmpty()
        set(token) { jwtStore["jwt.refresh_token"] = token }

    /**
     * Returns 0 when no expiration was ever stored.
     */
    var jwtExpirationTime: Long
        get() = dispatchStore.getLong("jwt.expiration_time", 0)
        set(value) { dispatchStore.putLong("jwt.expiration_time", value) }

    /**
     * Goes through NetworkSetup.removeKey, whereas removeAccessToken below calls the store's
     * remove directly.
     */
    fun clearAccessToken() {
        NetworkSetup.removeKey(jwtStore, "jwt.access_token")
    }

    fun clearRefreshToken() {
        NetworkSetup.removeKey(jwtStore, "jwt.refresh_token")
    }

    var isDebugMode: Boolean
        get() = dispatchStore.getBoolean("debug_mode", false)
        set(value) { dispatchStore.putBoolean("debug_mode", value) }

    var isJwtEnabled: Boolean
        get() = dispatchStore.getBoolean("jwt.enable_status", false)
        set(value) { dispatchStore.putBoolean("jwt.enable_status", value) }

    var connectUrl: String
        get() = jwtStore["jwt.connect_url"].orEmpty()
        set(url) { jwtStore["jwt.connect_url"] = url }

    var gpnUrl: String
        get() = jwtStore["jwt.gpn_url"].orEmpty()
        set(url) { jwtStore["jwt.gpn_url"] = url }

    var strongDnsUrl: String
        get() = jwtStore["jwt.strongdns_url"].orEmpty()
        set(url) { jwtStore["jwt.strongdns_url"] = url }

    /**
     * Defaults to 3600 when unset.
     */
    var dispatchBenchmarkInterval: Int
        get() = dispatchStore.getInt("dispatch_benchmark_interval", 3600)
        set(value) { dispatchStore.putInt("dispatch_benchmark_interval", value) }

    /**
     * Held only in memory and not settable outside this object, so it is 60 in every process.
     */
    var refreshIntervalSeconds: Long = 60
        private set

    var refreshEndpoint: String
        get() = dispatchStore["jwt.refresh_endpoint"] ?: "/connect/auth/v1/tokens"
        set(endpoint) { dispatchStore["jwt.refresh_endpoint"] = endpoint }

    var dispatchLastRefreshTime: Long
        get() = dispatchStore.getLong("dispatch_last_refresh_time", 0)
        set(value) { dispatchStore.putLong("dispatch_last_refresh_time", value) }

    val clientUuid: String
        @OptIn(kotlin.uuid.ExperimentalUuidApi::class)
        get() {
            // Generated once and persisted; the value is then read back from the store, so if the
            // store kept nothing the result is empty.
            if ((dispatchStore["client_uuid"] ?: "").isEmpty()) {
                dispatchStore["client_uuid"] = kotlin.uuid.Uuid.random().toString()
            }
            return dispatchStore["client_uuid"] ?: ""
        }

    var serverEndpoint: ServerEnvironment
        get() {
            // A missing name maps to NONE and a missing URL to empty; valueOf throws
            // IllegalArgumentException if the stored name is not an EnvironmentType constant.
            val envName = dispatchStore["server_environment"] ?: EnvironmentType.NONE.name
            val url = dispatchStore["server_url"] ?: ""
            return ServerEnvironment(EnvironmentType.valueOf(envName), url)
        }
        set(serverEnvironment) {
            dispatchStore["server_environment"] = serverEnvironment.environment.name
            dispatchStore["server_url"] = serverEnvironment.url
        }

    /**
     * Reads the same key as serverEndpoint, with the same NONE fallback and the same throwing
     * behavior.
     */
    val serverEnvironment: EnvironmentType
        get() {
            val name = dispatchStore["server_environment"] ?: EnvironmentType.NONE.name
            return EnvironmentType.valueOf(name)
        }

    val serverUrl: String
        get() = dispatchStore["server_url"].orEmpty()

    var dispatchList: List<String>
        get() {
            // A missing list decodes from "[]" to an empty list; decoding uses JsonPayload.json
            // while the setter encodes with the default Json instance.
            val raw = dispatchStore["dispatch_list"] ?: "[]"
            return JsonPayload.json.decodeFromString<List<String>>(raw)
        }
        set(list) {
            val encoded = Json.encodeToString(list)
            dispatchStore["dispatch_list"] = encoded
        }

    /**
     * An empty stored token counts as absent.
     */
    fun hasAccessToken(): Boolean = accessToken.isNotEmpty()

    fun removeAccessToken() { jwtStore.remove("jwt.access_token") }

    fun removeRefreshToken() { jwtStore.remove("jwt.refresh_token") }
}
