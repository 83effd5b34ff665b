/*
 * Processes connectivity messages on the given looper and reports the usable underlying networks
 * to a listener. Each network event recomputes the set of networks that have internet capability
 * and no VPN transport, and compares it with the stored set. The stored state is only replaced,
 * and the listener only told, when the membership changes or the message asks for a forced update.
 * Before each notification, per-address IPv4 and IPv6 reachability entries are rebuilt. In auto
 * mode they come from parallel blocking probes; otherwise every entry is marked reachable without
 * probing. All state is private and is changed only from handleMessage, so it is only touched on
 * the looper's thread.
 */
package connectivity.monitor

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.system.OsConstants.RT_SCOPE_UNIVERSE

import com.lantavia.webprotectiondns.sdk.internal.service.ConnectionMonitor
import com.google.common.collect.Sets

import app.diagnostics.SdkLogger

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.selects.select

import webfilter.VpnNetworkHelper

class NetworkRequestHandler(context: Context, looper: Looper, private val listener: ConnectionMonitor.NetworkListener) : Handler(looper) {

    private var connectivityManager: ConnectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Last set reported to the listener. Insertion order puts the active network first when it
     * qualifies.
     */
    private var activeNetworks = linkedSetOf<Network>()
    /**
     * Per-address reachability entries. updateTrackedNetworks replaces these sets wholesale, while
     * handleLinkProperties only appends to them.
     */
    private var ipv6Reachability = mutableSetOf<ConnectionMonitor.NetworkIcmpProperty>()
    private var ipv4Reachability = mutableSetOf<ConnectionMonitor.NetworkIcmpProperty>()

    private val isActiveNetworkMetered: Boolean
        @SuppressLint("MissingPermission", "NewApi")
        get() = connectivityManager.isActiveNetworkMetered


    /**
     * Blocks the calling thread while three probes run on the IO dispatcher, each using
     * isReachable with a 1000 ms timeout. The result is true as soon as any one probe succeeds.
     */
    private fun checkIpv4Reachability(network: Network): Boolean = runBlocking {
        coroutineScope {
            val ipAddresses = listOf("216.239.32.27", "104.16.132.229", "44.235.246.155")
            val results = ipAddresses.map { ipAddress ->
                async(Dispatchers.IO) { testReachable(network, ipAddress) }
            }
            // The first probe to return true decides the result; the others are cancelled.
            val result = firstTrue(results)
            // Stops probes that are still running, so coroutineScope can return without waiting
            // for them.
            coroutineContext.cancelChildren()
            result
        }
    }

    /** Awaits the probes until one returns true; a probe that returns false is dropped. */
    private suspend fun firstTrue(results: List<Deferred<Boolean>>): Boolean {
        // select waits on whichever remaining probe completes first. That probe is removed, so a
        // false result is not selected again. Iterating over a toList copy keeps the removal from
        // mutating the list being traversed. Example: results false, then true gives two passes
        // and returns true. Three false results empty the list and return false.
        val pending = results.toMutableList()
        var result = false
        while (!result && pending.isNotEmpty()) {
            result = select<Boolean> {
                pending.toList().forEach { deferred -> deferred.onAwait { pending.remove(deferred); it } }
            }
        }
        return result
    }

    /**
     * Same race as the IPv4 check, using three IPv6 targets.
     */
    private fun checkIpv6Reachability(network: Network): Boolean = runBlocking {
        coroutineScope {
            val ipAddresses = listOf("2001:4860:4802:32::1b", "2606:4700::6810:84e5", "2606:4700:3033::ac43:a21b")
            val results = ipAddresses.map { ipAddress ->
                async(Dispatchers.IO) { testReachable(network, ipAddress) }
            }
            // The first probe to return true decides the result; the others are cancelled.
            val result = firstTrue(results)
            coroutineContext.cancelChildren()
            result
        }
    }

    @SuppressLint("MissingPermission")
    private fun getValidNetworks(activeNetwork: Network?, isAll: Boolean = false): LinkedHashSet<Network> {
        val validNetworks = linkedSetOf<Network>()

        activeNetwork?.takeIf { hasInternetCapability(it) == true && hasVpnTransport(it) == false }?.run { validNetworks.add(this) }

        if (isAll) {
            connectivityManager.allNetworks.forEach trackAllNetworks@{ network ->
                if (activeNetwork == null || network.networkHandle != activeNetwork.networkHandle) {
                    if (hasInternetCapability(network) == true && hasVpnTransport(network) == false) {
                        validNetworks.add(network)
                    }
                }
            }
        }

        return validNetworks
    }

    private fun hasNetworkChanged(currentNetworks: LinkedHashSet<Network>, newNetworks: LinkedHashSet<Network>): Boolean {
        // Compares membership only, so order is ignored. Example: {A,B} against {B,A} is
        // unchanged, and {A} against {A,B} is changed.
        return Sets.symmetricDifference(currentNetworks, newNetworks).isNotEmpty()
    }

    /**
     * Returns null when capabilities are unavailable, so callers must choose how to treat null.
     */
    private fun hasInternetCapability(network: Network): Boolean? {
        return getCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun notifyListener(isAllNetworks: Boolean, isMetered: Boolean) {
        SdkLogger.info("inform listener on network change: ${activeNetworks.size}, is all network: $isAllNetworks")
        // An empty set is reported as a loss rather than as an empty update. The timestamp uses
        // elapsedRealtime, which is monotonic and unaffected by wall-clock changes.
        if (activeNetworks.isNotEmpty()) {
            val underlyingNetworks = ConnectionMonitor.UnderlyingNetworks(
                activeNetworks,
                ipv4Reachability,
                ipv6Reachability,
                !isAllNetworks,
                isMetered,
                SystemClock.elapsedRealtime()
            )
            listener.onUnderlyingNetworksChanged(underlyingNetworks)
        } else {
            listener.onUnderlyingNetworksLost()
        }
    }

    override fun handleMessage(msg: Message) {
        // Message codes not listed here are ignored.
        when (msg.what) {
            MESSAGE_CONNECTED_NETWORK -> onConnectedNetwork(msg.obj as ConnectionMonitor.HandlerObj)
            MESSAGE_AVAILABLE_NETWORKS -> onAvailableNetworks(msg.obj as ConnectionMonitor.HandlerObj)
            MESSAGE_LINK_PROPERTIES -> handleLinkProperties(msg.obj as ConnectionMonitor.NetworkLinkProperties)
        }
    }


    private fun hasVpnTransport(network: Network) = getCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)


    private fun getCapabilities(network: Network?): NetworkCapabilities? {
        return try {
            // A SecurityException becomes null instead of propagating out of the handler.
            connectivityManager.getNetworkCapabilities(network)
        } catch (e: SecurityException) {
            null
        }
    }

    private fun getTransport(capabilities: NetworkCapabilities?): String = when {
        // VPN is tested first, so a network that has both VPN and WiFi transports reports "VPN".
        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "VPN"
        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "WiFi"
        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "Cellular"
        else -> "Unknown"
    }

    private fun handleLinkProperties(networkLinkProperties: ConnectionMonitor.NetworkLinkProperties) {
        val linkProperties = networkLinkProperties.linkProperties
        val network = networkLinkProperties.network
        val isAuto = networkLinkProperties.isAuto

        // Unlike getValidNetworks, unknown (null) capabilities pass these checks, so the network
        // is still processed.
        if (hasInternetCapability(network) != false && hasVpnTransport(network) != true) {
            for (address in linkProperties.linkAddresses) {
                // Outside auto mode only global-scope addresses count; link-local ones are
                // skipped. In auto mode every address is probed, so a network with two IPv6
                // addresses runs the IPv6 race twice.
                if (!isAuto && address.scope != RT_SCOPE_UNIVERSE) {
                    continue
                }
                val hostAddress = address.address.hostAddress ?: ""
                if (VpnNetworkHelper.isIpv6Address(hostAddress)) {
                    // When isAuto is false, the || short-circuits and no probe runs; the entry is
                    // simply marked reachable.
                    ipv6Reachability.add(ConnectionMonitor.NetworkIcmpProperty(networkLinkProperties.network, !isAuto || checkIpv6Reachability(network)))
                } else {
                    ipv4Reachability.add(ConnectionMonitor.NetworkIcmpProperty(networkLinkProperties.network, !isAuto || checkIpv4Reachability(network)))
                }
            }
        }
    }



    private fun onConnectedNetwork(handlerObj: ConnectionMonitor.HandlerObj) {
        // Only the system default network is considered here.
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = getCapabilities(activeNetwork)
        val isMetered = isActiveNetworkMetered
        val validNetworks = getValidNetworks(activeNetwork)
        val isNewNetwork = hasNetworkChanged(activeNetworks, validNetworks)
        SdkLogger.info("Connected network: ${getTransport(capabilities)}, Is new network? $isNewNetwork, is force update? ${handlerObj.isForceUpdate}, is auto? ${handlerObj.isAuto}")
        if (isNewNetwork || handlerObj.isForceUpdate) {
            // The new set is stored before the entries are rebuilt and the listener is notified,
            // so both of those steps see the new networks.
            activeNetworks = validNetworks
            updateTrackedNetworks(handlerObj.isAuto, activeNetworks)
            notifyListener(false, isMetered)
        }
    }

    @SuppressLint("MissingPermission")
    private fun onAvailableNetworks(handlerObj: ConnectionMonitor.HandlerObj) {
        val activeNetwork = connectivityManager.activeNetwork
        val isMetered = isActiveNetworkMetered
        // Every qualifying network is collected here, not just the active one.
        val validNetworks = getValidNetworks(activeNetwork, true)
        val isNetworkChanged = hasNetworkChanged(activeNetworks, validNetworks)
        SdkLogger.info("process message MESSAGE_AVAILABLE_NETWORK, $activeNetworks,$validNetworks. isNewNetwork: ${isNetworkChanged}, force update is ${handlerObj.isForceUpdate}, is auto? ${handlerObj.isAuto}")
        if (isNetworkChanged || handlerObj.isForceUpdate) {
            activeNetworks = validNetworks
            updateTrackedNetworks(handlerObj.isAuto, activeNetworks)
            notifyListener(true, isMetered)
        }
    }

    /**
     * The new sets are built in temporaries and then swapped in, which drops entries for networks
     * that are no longer present. Probing in auto mode happens inside this loop and can block for
     * several seconds.
     */
    private fun updateTrackedNetworks(isAuto: Boolean, validNetworks: LinkedHashSet<Network>) {
        val tempIPv6Networks = mutableSetOf<ConnectionMonitor.NetworkIcmpProperty>()
        val tempIPv4Networks = mutableSetOf<ConnectionMonitor.NetworkIcmpProperty>()

        validNetworks.forEach { network ->
            connectivityManager.getLinkProperties(network)?.let { linkProperties ->
                linkProperties.linkAddresses.forEach trackNetwork@{ address ->
                    if (!isAuto && address.scope != RT_SCOPE_UNIVERSE) {
                        return@trackNetwork
                    }
                    val hostAddress = address.address.hostAddress ?: ""
                    if (VpnNetworkHelper.isIpv6Address(hostAddress)) {
                        tempIPv6Networks.add(ConnectionMonitor.NetworkIcmpProperty(network, !isAuto || checkIpv6Reachability(network)))
                    } else {
                        tempIPv4Networks.add(ConnectionMonitor.NetworkIcmpProperty(network, !isAuto || checkIpv4Reachability(network)))
                    }
                }
            }
        }

        ipv6Reachability = tempIPv6Networks
        ipv4Reachability = tempIPv4Networks

        SdkLogger.debug("repopulate tracked network for IPv6: $ipv6Reachability, Ipv4: $ipv4Reachability")
    }

    private fun testReachable(network: Network, host: String) = try {
        // Tags this thread's socket traffic with its thread id so that TrafficStats can attribute
        // the probe traffic.
        TrafficStats.setThreadStatsTag(Thread.currentThread().id.toIntOrMax())
        network.getByName(host).isReachable(1000)
    } catch (e: Exception) {
        SdkLogger.error("caught during isReachable: ${e.message}")
        false
    }

    // Falls back to a fixed tag when the thread id does not fit in an Int.
    private fun Long.toIntOrMax(): Int {
        // Example: thread id 42 becomes tag 42, while an id above Int.MAX_VALUE becomes 10000.
        return if (this in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
            this.toInt()
        } else {
            TAG_FOR_REACHABILITY_CHECKS
        }
    }

    private companion object {
        /**
         * Values of msg.what that handleMessage dispatches on.
         */
        const val MESSAGE_CONNECTED_NETWORK = 1
        const val MESSAGE_AVAILABLE_NETWORKS = 2
        const val MESSAGE_LINK_PROPERTIES = 3
        const val TAG_FOR_REACHABILITY_CHECKS = 10000
    }
}
