package app.elnotec

import com.lantavia.webprotectiondns.sdk.internal.service.LocalVPNService
import intra.Bridge

/**
 * Callbacks from the Go tunnel: its own sockets are protected so they bypass the VPN.
 */
class VpnGoBridge(private val vpnService: LocalVPNService) : Bridge {
    override fun protect(fd: Long): Boolean = vpnService.protect(fd.toInt())
}
