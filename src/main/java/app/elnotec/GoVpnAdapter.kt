/*
 * Builds the Android VPN interface and drives a tunnel created through the Intra library on its
 * file descriptor. The Factory companion establishes the descriptor first, choosing a routed or a
 * default builder, and only then constructs an adapter. connectTunnel must run before the other
 * methods have any effect, since each tunnel call is skipped or null-checked while tunnel is null
 * or disconnected. On connect, the URL from buildDohUrl and the bootstrap IPs from buildDohIpList
 * feed a default DNS carrying the cache manager, blocked-domain handler and URL manager; tun mode,
 * log level and the remaining settings are applied afterwards. Most failures are logged and turned
 * into false, null or a no-op instead of propagating.
 */
package app.elnotec

import android.net.Uri
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.text.TextUtils
import app.diagnostics.SdkLogger
import app.firewall.IdsManager
import app.vpn.config.PcapSettings
import app.vpn.dns.IpVersion
import app.vpn.dns.VirtualAddress
import app.vpn.dns.DnsRoutes
import app.vpn.dns.TunnelSettings
import app.vpn.dns.addDnsAddress
import app.vpn.dns.addDnsRoute
import backend.DNSResolver
import bd.CacheManager
import bd.DoHEventsHandler
import bd.TunnelUrlManager
import com.lantavia.evrovio.sdk.internals.InternalEvroVio
import com.lantavia.webprotectiondns.sdk.internal.service.LocalVPNService
import dns.benchmark.UrlServerProvider
import intra.DefaultDNS
import intra.Intra
import intra.Tunnel

// go vpn adapter
class GoVpnAdapter(val tunFd: ParcelFileDescriptor, private val vpnService: LocalVPNService) {
    /**
     * Assigned only in connectTunnel and null until then, so the other methods depend on that call
     * having succeeded.
     */
    private var tunnel: Tunnel? = null
    /**
     * These three objects are passed to each default DNS built in createDefaultDns, so cache and
     * blocked-domain callbacks from the tunnel reach the classes in this package.
     */
    private val cacheManager: CacheManager = StrongDnsCacheManager()
    private val urlManager: TunnelUrlManager = DefaultTunnelUrlManager()
    private val eventsHandler: DoHEventsHandler = BlockedDomainHandler()
    /**
     * Passed to Intra.connect together with the descriptor; it is built from the same service this
     * adapter was created for.
     */
    private val adapterHelper: VpnGoBridge = VpnGoBridge(vpnService)

    /**
     * Moves the tunnel onto a new descriptor with the same 1500-byte MTU used at connect. Returns
     * false without trying when the tunnel is not connected, and also when the native call throws.
     */
    fun updateLink(tunFd: ParcelFileDescriptor, proto: Long): Boolean {
        if (!isTunnelConnected(tunnel)) {
            SdkLogger.errorWithTag("GoVpnAdapter", "updateLink: tunFd is null, returning")
            return false
        }
        SdkLogger.infoWithTag("GoVpnAdapter", "updateLink with fd(${tunFd.fd})")
        try {
            tunnel?.setLinkAndRoutes(tunFd.fd, 1500L, proto)
        } catch (ex: Exception) {
            SdkLogger.errorWithTag("GoVpnAdapter", "err update tun: ${ex.message}")
            return false
        }
        return true
    }

    /**
     * Holds the adapter lock so concurrent updates don't interleave. The URL is rebuilt from the
     * current IdsManager state and set as system DNS, then setBraveDnsMode may clear it again. Any
     * failure disconnects the tunnel.
     */
    fun updateDohUrl(dnsMode: Long, blockMode: Long, proxyMode: Long) {
        synchronized(this) {
            SdkLogger.debugWithTag("FIRESTACK_LOG","Updated Doh URL")
            val getDoHUrl = buildDohUrl()

            SdkLogger.debug("updateDohUrl getDoHUrl=$getDoHUrl")

            try {
                Intra.setSystemDNS(tunnel, getDoHUrl)
                SdkLogger.debug("Connect tunnel with url $getDoHUrl, dnsMode: $dnsMode, blockMode:$blockMode, proxyMode:$proxyMode")
                setBraveDnsMode(dnsMode)
            } catch (ex: Exception) {
                SdkLogger.error("updateDohUrl - exception: ${ex.message}")
                disconnectTunnel()
            }
        }
    }

    /**
     * For dnsMode 1 or 2 the system DNS that updateDohUrl has just set is reset to null; other
     * values leave it unchanged.
     */
    fun setBraveDnsMode(dnsMode: Long) {
        SdkLogger.debug("Set brave dns mode initiated")
        if (isBraveDnsMode(dnsMode)) {
            clearSystemDns()
        }
    }

    fun clearSystemDns() {
        try {
            SdkLogger.debug("local stamp is set to null(on GO)")
            // Passing null clears the system DNS on the tunnel; errors are only logged.
            Intra.setSystemDNS(tunnel, null)
        } catch (ex: Exception) {
            SdkLogger.error("Exception while setting brave dns for local:" + ex.message)
        }
    }

    fun isBraveDnsMode(dnsMode: Long): Boolean {
        return 1L == dnsMode || 2L == dnsMode
    }

    /**
     * Returns null when the tunnel is absent or disconnected, or when reading the resolver throws,
     * so clearRdns and translateResolver reach it through null-checked calls.
     */
    fun getResolver(): DNSResolver? {
        return try {
            if (!isTunnelConnected(tunnel)) {
                SdkLogger.debug("Cannot get RDNS resolver, tunnel is not connected")
                null
            } else {
                tunnel?.resolver
            }
        } catch (ex: Exception) {
            SdkLogger.error("Exception while getting RDNS resolver: " + ex.message)
            null
        }
    }

    fun isTunnelConnected(tunnel: Tunnel?): Boolean {
        // A null tunnel counts as disconnected.
        return tunnel?.isConnected ?: false
    }

    /**
     * The default DNS must exist before connect, and tun mode and settings come after the field is
     * assigned because each of them reads tunnel. Returns false if connect or any later step
     * throws, in which case tunnel may already be assigned.
     */
    fun connectTunnel(): Boolean {
        return try {
            val defaultDns = createDefaultDns(buildDohUrl())
            tunnel = Intra.connect(
                tunFd.fd,
                1500L,
                DnsRoutes.dnsServers,
                defaultDns,
                adapterHelper
            )

            applyTunMode()
            Intra.logLevel(1, 1)
            applySettings()
            true
        } catch (ex: Exception) {
            SdkLogger.errorWithTag("GoVpnAdapter", "Error connecting tunnel: ${ex.message}")
            false
        }
    }

    fun buildDohUrl(): String {
        // A fixed host is used when no server is returned.
        val bdBaseUrl: String = UrlServerProvider.nextServer(false) ?: "dns.provider.example"
        val pid: String = IdsManager.activeWhitelistId ?: ""
        val metaData: String = IdsManager.metaData ?: ""
        val isRcpFormatUsed: Boolean = IdsManager.isFeatureRequestEnabled

        val builder = Uri.Builder()
        builder.scheme("https")
            // The server may be named with its port (host:port), which authority() would escape.
            .encodedAuthority(bdBaseUrl)
            .appendPath("dns-query")
            .apply {
                if (!TextUtils.isEmpty(pid)) {
                    appendQueryParameter("product_id", pid)
                }
            }
            .apply {
                if (!TextUtils.isEmpty(metaData)) {
                    appendQueryParameter("metadata", metaData)
                }
            }
            .appendQueryParameter("feature_request", if (isRcpFormatUsed) "1" else "0")
            .apply {
                // Device identifiers are sent only when the feature-request format is off, and
                // each one only if it is non-null.
                if(!isRcpFormatUsed) {
                    InternalEvroVio.getExtId2()?.let {
                        appendQueryParameter("ext_id2", it)
                    }
                    InternalEvroVio.getDeviceId()?.let {
                        appendQueryParameter("device_id", it)
                    }
                }
            }

        return builder.build().toString()
    }

    /**
     * Returns null when the library throws. connectTunnel passes that null to Intra.connect
     * unchanged.
     */
    fun createDefaultDns(url: String): DefaultDNS? {
        try {
            // An empty URL falls back to a plain DNS transport on fixed public resolvers
            if (url.isEmpty()) {
                SdkLogger.debugWithTag("GoVpnAdapter", "url is empty, setting default transport to 8.8.4.4,2001:4860:4860::8844")
                return Intra.newDefaultBdDNS("DNS", "8.8.4.4,2001:4860:4860::8844", "", profileName, cacheManager, eventsHandler, urlManager)
            }

            // we'll manually bootstrap the host's IP addresses
            return if (url.startsWith("http")) {
                // The IP list may be an empty string when IdsManager knows no servers yet.
                val ips = buildDohIpList()
                SdkLogger.debugWithTag("GoVpnAdapter", "Getting IPs for URL: $url, IPs: $ips")
                Intra.newDefaultBdDNS("DNS-over-HTTPS", url, ips, profileName, cacheManager, eventsHandler, urlManager)
            } else {
                // Any non-empty value without an http prefix is treated as a plain DNS address,
                // with no bootstrap IPs.
                Intra.newDefaultBdDNS("DNS", url, "", profileName, cacheManager, eventsHandler, urlManager)
            }
        }
        catch (ex: Exception) {
            SdkLogger.debugWithTag("GoVpnAdapter", "Error getting BD DNS for URL: $url, Error: ${ex.message}")
        }
        return null
    }

    /**
     * Only a connected tunnel is told to disconnect. The field is not cleared, so later checks ask
     * the tunnel object for its own state.
     */
    fun disconnectTunnel() {
        try {
            if (isTunnelConnected(tunnel)) {
                tunnel?.disconnect()
            }
        } catch (ex: Exception) {
            SdkLogger.debugWithTag("GoVpnAdapter", "Error disconnecting tunnel: ${ex.message}")
        }
    }

    /**
     * Recomputed on each read, so each DNS built in createDefaultDns uses the display ID current
     * at that moment.
     */
    val profileName: String
        get() = IdsManager.displayWhitelistId

    /**
     * Needs a connected tunnel, so it has effect only after connect. The steps run in this order:
     * RDNS is cleared before the DoH transport is added, and translate is called last.
     */
    fun applySettings() { // updating the tunnel settings
        if (!isTunnelConnected(tunnel)) {
            SdkLogger.debug("Cannot add tunnel settings, tunnel is not connected")
            return
        }

        applyRoute()
        applyPcapMode()
        clearRdns()
        addDohTransport()
        translateResolver()
    }

    fun translateResolver() {
        getResolver()?.translate(false)
    }

    fun clearRdns() {
        // Both local and remote RDNS settings are reset to null, each through a new getResolver
        // call that yields null when disconnected.
        getResolver()?.setRdnsLocal(null, null, null, null)
        getResolver()?.setRdnsRemote(null)
    }

    fun applyRoute() {
        try {
            // Route and pcap errors are only logged, so one failed setting does not stop the later
            // steps in applySettings.
            tunnel?.setRoute(IpVersion.IPv4.value())
        } catch (e: Exception) {
            SdkLogger.error("Exception while setting route: ${e.message}")
        }
    }

    fun applyPcapMode() {
        try {
            tunnel?.setPcap(PcapSettings.Mode.DEFAULT.value())
        } catch (e: Exception) {
            SdkLogger.error("Exception while setting pcap mode: ${e.message}")
        }
    }

    /**
     * Has no try of its own, so an exception here reaches the catch in connectTunnel and makes it
     * return false. The middle value follows the filter mode in TunnelSettings.
     */
    fun applyTunMode() {
        tunnel?.setTunMode(
            2L,
            TunnelSettings.getFilterMode().mode.toLong(),
            0L,
        )
    }

    /**
     * Adds a DoH transport named BlockFree, using a newly built URL and the same bootstrap IP list
     * used at connect. A failure is logged with the URL, which is still null if building it threw.
     */
    fun addDohTransport() {
        if (tunnel != null) {
            var dohUrl: String? = null
            try {
                dohUrl = buildDohUrl()
                val ips = buildDohIpList()
                SdkLogger.debugWithTag("GoVpnAdapter", "Adding DOH Transport: url: $dohUrl, ips: $ips")
                Intra.addDoHTransport(tunnel, "BlockFree", dohUrl, ips)
                SdkLogger.debugWithTag("GoVpnAdapter", "new doh: url: $dohUrl, ips: $ips")
            } catch (e: Exception) {
                SdkLogger.errorWithTag("GoVpnAdapter", "connect-tunnel: doh failure, url: $dohUrl")
            }
        } else {
            SdkLogger.errorWithTag("GoVpnAdapter", "Cannot add DoH Transport. Tunnel si null")
        }
    }

    /**
     * Joins host addresses with commas and no spaces: two servers give "a,b". Returns an empty
     * string when the live data has no value yet or its list is empty.
     */
    fun buildDohIpList(): String {
        val ips = IdsManager.serversLiveData.value
            ?: return ""

        val dohIpList = StringBuilder()
        for (ip in ips) {
            if (dohIpList.isEmpty()) {
                dohIpList.append(ip.address.hostAddress)
            } else {
                dohIpList.append(",").append(ip.address.hostAddress)
            }
        }

        return dohIpList.toString()
    }

    companion object Factory {
        fun establishTunnel(vpnService: LocalVPNService) : ParcelFileDescriptor? {
            SdkLogger.debug("establishing VPN connection ...")
            return try {
                // With no underlying networks set, the default builder is used; otherwise the
                // routes depend on the connection monitor.
                val builder = if (vpnService.underlyingNetworks == null) {
                    buildDefaultBuilder(vpnService)
                } else {
                    buildVpnBuilder(vpnService)
                }
                // establish() returns null when the app is not prepared as a VPN, and that null is
                // returned unchanged.
                builder.establish()
            } catch (ex: Exception) {
                SdkLogger.errorWithTag("GoVpnAdapter", "Error establishing vpn connection: ${ex.message}")
                null
            }
        }

        /**
         * Yields null whenever the descriptor could not be established, so no adapter exists
         * without one.
         */
        fun create(vpnService: LocalVPNService): GoVpnAdapter? {
            return establishTunnel(vpnService)?.let { tunDescriptor ->
                GoVpnAdapter(tunDescriptor, vpnService)
            }
        }

        /**
         * DNS address, route and server are added only when the monitor reports a supported family
         * for the current networks. Without a monitor the default builder is used.
         */
        fun buildVpnBuilder(vpnService: LocalVPNService): VpnService.Builder {
            val connectionMonitor = vpnService.connectionMonitor
            if (connectionMonitor != null) {
                val builder = vpnService.createVpnBuilder()
                val supportedFamily = connectionMonitor.shouldBuildVpn(vpnService.underlyingNetworks)
                if (supportedFamily) {
                    val dnsRoutes = DnsRoutes
                    builder.addDnsAddress(dnsRoutes.gatewayRoute)
                    builder.addDnsRoute(dnsRoutes.dnsRoute)
                    builder.addDnsServer(dnsRoutes.dnsAddress)
                }
                // Firewall mode adds the IPv4 routes from DnsRoutes, while DNS-only mode allows
                // the IPv4 family instead. Both depend on the supported-family check above.
                if (TunnelSettings.isDnsFirewall) {
                    // dns + firewall
                    if (supportedFamily) {
                        val firewallRoutes = DnsRoutes.buildIpv4Routes()
                        for (route in firewallRoutes) {
                            builder.addDnsRoute(route)
                        }
                    }
                } else {
                    // dns-only
                    SdkLogger.infoWithTag("GoVpnAdapter", "dns-only mode, allowFamily: v4: $supportedFamily")
                    if (supportedFamily) {
                        builder.allowFamily(OsConstants.AF_INET)
                    }
                }
                return builder
            }
            return buildDefaultBuilder(vpnService)
        }

        /**
         * Uses a fixed /24 virtual network with the DNS server inside it. In firewall mode the
         * gateway, DNS and router addresses each get a host (/32) route.
         */
        fun buildDefaultBuilder(vpnService: LocalVPNService): VpnService.Builder {
            val builder = vpnService.createVpnBuilder()
                .addAddress(VirtualAddress.GATEWAY.make("10.111.222.%d"), 24)
                .addDnsServer(VirtualAddress.DNS.make("10.111.222.%d"))
            if (TunnelSettings.isDnsFirewall) {
                builder
                    .addRoute(VirtualAddress.GATEWAY.make("10.111.222.%d"), 32)
                    .addRoute(VirtualAddress.DNS.make("10.111.222.%d"), 32)
                    .addRoute(VirtualAddress.ROUTER.make("10.111.222.%d"), 32)
            }
            return builder
        }
    }
}
