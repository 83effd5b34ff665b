package app.elnotec

import com.lantavia.webprotectiondns.sdk.internal.service.LocalVPNService
import dns.benchmark.DomainsWhitelistSettings
import intra.Bridge
import kotlinx.coroutines.runBlocking

/**
 * Callbacks from the Go tunnel: its own sockets are protected so they bypass the VPN, and it asks
 * whether a domain is on the user's whitelist before blocking it.
 */
class VpnGoBridge(private val vpnService: LocalVPNService) : Bridge {
    override fun protect(fd: Long): Boolean = vpnService.protect(fd.toInt())

    // Called on the tunnel's own thread, never on the main thread.
    override fun isWhitelisted(domain: String): Boolean =
        runBlocking { DomainsWhitelistSettings.isWhitelisted(domain) }
}
