package app.elnotec

import bd.TunnelUrlManager
import dns.benchmark.UrlServerProvider

/**
 * Gives the tunnel the next DoH server from UrlServerProvider when the current one fails.
 */
class DefaultTunnelUrlManager : TunnelUrlManager {
    override fun nextServer(): String? = UrlServerProvider.nextServer(true)
}
