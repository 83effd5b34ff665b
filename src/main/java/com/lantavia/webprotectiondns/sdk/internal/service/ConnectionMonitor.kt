/*
 * Watches system networks that have internet capability and turns each change into a message for a
 * NetworkRequestHandler, which runs on its own HandlerThread and is given the listener. The
 * constructor starts the thread, builds the handler and registers the callback, in that order, so
 * callbacks can arrive before construction returns. Availability, capability and loss events
 * collapse through scheduleUpdate into one delayed message, while link-property changes also post
 * the network and its properties at once. unregister stops the callbacks and quits the thread,
 * after which posts are dropped because handler is null.
 */
package com.lantavia.webprotectiondns.sdk.internal.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.HandlerThread
import android.os.Message
import app.diagnostics.SdkLogger
import com.bd.android.shared.BDUtils
import connectivity.monitor.NetworkRequestHandler
import java.util.concurrent.TimeUnit

class ConnectionMonitor(context: Context, listener: NetworkListener) :
    android.net.ConnectivityManager.NetworkCallback() {

    /**
     * Matches any network that has internet capability, whatever its transport.
     */
    private val networkRequest: NetworkRequest

    private val connectivityManager: ConnectivityManager
    /**
     * Nullable so that releaseHandler can null it and every later post through ?. does nothing.
     */
    private var handler: NetworkRequestHandler? = null

    /**
     * Started once in init and quit in releaseHandler; nothing restarts it, so an instance cannot
     * be reused after unregister.
     */
    @Volatile
    private var handlerThread: HandlerThread

    companion object {
        private const val TAG = "ConnectionMonitor"
    }

    init {
        networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        handlerThread = HandlerThread(NetworkRequestHandler::class.simpleName)
        handlerThread.start()
        // The handler exists before registration, so a callback that fires right after
        // registerNetworkCallback already has somewhere to post.
        handler = NetworkRequestHandler(context, handlerThread.looper, listener)
        // A failed registration is only logged: no callbacks arrive, but the thread keeps running
        // until unregister.
        try {
            connectivityManager.registerNetworkCallback(networkRequest, this)
        } catch (e: Exception) {
            SdkLogger.warn("Exception while registering network callback ${e.message}")
        }
    }

    data class NetworkLinkProperties(
        val network: Network,
        val linkProperties: LinkProperties,
        val isAuto: Boolean
    )

    data class HandlerObj(
        val isForceUpdate: Boolean,
        val isAuto: Boolean
    )

    /**
     * isAuto is always false here; Message.obtain takes a message from the shared pool rather than
     * allocating one.
     */
    fun createHandlerMessage(what: Int, isForceUpdate: Boolean): Message {
        val handlerObj = HandlerObj(isForceUpdate = isForceUpdate, isAuto = false)
        val message = Message.obtain()
        message.what = what
        message.obj = handlerObj
        return message
    }

    fun createNetworkMessage(what: Int, network: Network, linkedProperties: LinkProperties, useActive: Boolean): Message {
        val data = NetworkLinkProperties(
            network = network,
            linkProperties = linkedProperties,
            isAuto = useActive
        )
        val message = Message.obtain()
        message.what = what
        message.obj = data
        return message
    }

    // Drops pending updates and posts a single one after a short delay
    fun scheduleUpdate(isForceUpdate: Boolean = false) {
        // Code 1 clears pending code-1 and code-2 messages and posts one 3000 ms later, so only
        // the last call's flag survives; e.g. a forced call at t=0 and a plain one at t=1 s leave
        // a single unforced message due at t=4 s.
        val message = createHandlerMessage(1, isForceUpdate)
        handler?.removeMessages(message.what, null)
        handler?.removeMessages(2, null)
        handler?.sendMessageDelayed(message, TimeUnit.SECONDS.toMillis(3))
    }

    fun sendLinkUpdate(network: Network, linkedProperties: LinkProperties) {
        val message = createNetworkMessage(3, network, linkedProperties, useActive = false)
        // Only the newest link message is kept, and it is posted without delay.
        handler?.removeMessages(message.what, null)
        handler?.sendMessage(message)
    }

    fun releaseHandler() {
        // Pending messages are removed before quitSafely, so none of them run after release.
        handler?.removeCallbacksAndMessages(null)
        handlerThread.quitSafely()
        handler = null
    }

    fun onVpnCreated() {
        SdkLogger.info("new vpn is created force update the network")
        scheduleUpdate(true)
    }

    fun unregister() {
        try {
            connectivityManager.unregisterNetworkCallback(this)
        } catch (e: Exception) {
            SdkLogger.warn("Exception while unregistering network callback ${e.message}")
        }
        releaseHandler()
    }

    override fun onAvailable(network: Network) {
        if (BDUtils.DEBUG) {
            SdkLogger.debug("onAvailable")
        }
        scheduleUpdate()
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        if (BDUtils.DEBUG) {
            SdkLogger.debug("onCapabilitiesChanged")
        }
        scheduleUpdate()
    }

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        if (BDUtils.DEBUG) {
            SdkLogger.debug("onLinkPropertiesChanged")
        }
        // The link message goes out immediately, so it is handled before the forced refresh that
        // follows 3 s later.
        scheduleUpdate(true)
        sendLinkUpdate(network, linkProperties)
    }

    override fun onLost(network: Network) {
        if (BDUtils.DEBUG) {
            SdkLogger.debug("onLost")
        }
        scheduleUpdate()
    }

    data class NetworkIcmpProperty(
        val network: Network,
        val isReachable: Boolean
    ) {}

    /**
     * isActiveNetworkMetered and lastUpdated are mutable, and because this is a data class,
     * changing them also changes equals and hashCode.
     */
    data class UnderlyingNetworks(
        val allNet: Set<Network>?,
        val ipv4Net: Set<NetworkIcmpProperty>,
        val ipv6Net: Set<NetworkIcmpProperty>,
        val useActive: Boolean,
        var isActiveNetworkMetered: Boolean,
        var lastUpdated: Long
    ) {
    }

    fun shouldBuildVpn(networks: UnderlyingNetworks?): Boolean {
        val r4 = matchesActiveNetwork(networks)
        // No matching IPv4 network still builds the v4 setup (fail open): it carries the tunnel's
        // only address and DNS server, e.g. on an IPv6-only network.
        if (!r4) {
            return true
        }
        SdkLogger.infoWithTag(TAG, "Building vpn for v4? $r4")
        return r4
    }

    /**
     * A null snapshot gives false, since size falls back to 0. With useActive false, any IPv4
     * entry gives true. With useActive true and no active network, a non-empty ipv4Net gives true;
     * otherwise an entry must share the active network's handle.
     */
    fun matchesActiveNetwork(networks: UnderlyingNetworks?): Boolean {
        if (networks?.useActive == true) {
            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork == null) {
                SdkLogger.infoWithTag(TAG, "r4: missing active network, use the first network")
                return !networks.ipv4Net.isEmpty()
            }
            for (iPv4Network in networks.ipv4Net) {
                if (isSameNetwork(iPv4Network.network, activeNetwork)) {
                    return true
                }
            }
            return false
        }
        return (networks?.ipv4Net?.size ?: 0) > 0
    }

    fun isSameNetwork(n1: Network?, n2: Network?): Boolean {
        // Compares networkHandle, so two distinct Network objects for the same network match, and
        // a null on either side never matches.
        return n1 != null && n2 != null && n1.networkHandle == n2.networkHandle
    }

    interface NetworkListener {
        fun onUnderlyingNetworksChanged(networks: UnderlyingNetworks)

        fun onUnderlyingNetworksLost()
    }
}
