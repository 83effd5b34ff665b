package net.brasanix.okhttp

import okhttp3.OkHttpClient
import okhttp3.WebSocket

/**
 * Configuration for [OkHttpEngine].
 */
public class OkHttpEngineConfig : ty.h_2() {

    /**
     * Optional preconfigured client for [OkHttpEngine].
     */
    public var client: OkHttpClient? = null

    /**
     * Optional [WebSocket.Factory] used by [OkHttpEngine].
     */
    public var requestBuilder: WebSocket.Factory? = null

    /**
     * Configures the client builder.
     *
     * NOTE: Assigning it replaces the existing configurer, including the default configuration.
     */
    public var clientConfigurer: OkHttpClient.Builder.() -> Unit = {
        followRedirects(false)
        followSslRedirects(false)
        retryOnConnectionFailure(true)
    }

    internal var timeoutSeconds: Int = 10

    /**
     * Adds a configurer that runs after the current one.
     */
    public fun addConfigurer(
        block: OkHttpClient.Builder.() -> Unit,
    ) {
        // The current configurer is captured first. Reading clientConfigurer inside the new lambda
        // would make it call itself recursively instead of running the earlier configuration.
        val currentConfigChanges = clientConfigurer

        clientConfigurer = {
            currentConfigChanges.invoke(this)
            block.invoke(this)
        }
    }

}
