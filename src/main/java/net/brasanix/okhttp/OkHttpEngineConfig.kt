package net.brasanix.okhttp

import z40.e0
import z40.n0_2

/**
 * Configuration for [OkHttpEngine].
 */
public class OkHttpEngineConfig : ty.h_2() {

    /**
     * Optional preconfigured client for [OkHttpEngine].
     */
    public var client: e0? = null

    /**
     * Optional [n0_2.a_2] used by [OkHttpEngine].
     */
    public var requestBuilder: n0_2.a_2? = null

    /**
     * Configures the client builder.
     *
     * NOTE: Assigning it replaces the existing configurer, including the default configuration.
     */
    public var clientConfigurer: e0.a_2.() -> Unit = {
        h(false)
        i(false)
        T(true)
    }

    internal var timeoutSeconds: Int = 10

    /**
     * Adds a configurer that runs after the current one.
     */
    public fun addConfigurer(
        block: e0.a_2.() -> Unit,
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
