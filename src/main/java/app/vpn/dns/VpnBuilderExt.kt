/*
 * Adds a DnsRoute to a VpnService.Builder as an interface address or as a route, dispatching on
 * the untyped route field. A String or an InetAddress goes to the matching Builder overload. Any
 * other type is logged, as is an IllegalArgumentException the Builder throws for a bad address or
 * prefix. In both of those cases the same builder is returned, so chained calls continue.
 */
package app.vpn.dns

import android.net.VpnService
import app.diagnostics.SdkLogger
import java.net.InetAddress

internal fun VpnService.Builder.addDnsAddress(
    dnsRoute: DnsRoute
): VpnService.Builder {
    return try {
        // The value is held as Any so the when can smart-cast it to each overload's parameter
        // type.
        val routeAddr: Any = dnsRoute.route
        when (routeAddr) {
            is String -> {
                addAddress(routeAddr, dnsRoute.prefixLength)
            }
            is InetAddress -> {
                addAddress(routeAddr, dnsRoute.prefixLength)
            }
            else -> {
                val type = routeAddr.javaClass
                SdkLogger.errorWithTag(
                    "DNSSettingsHandler",
                    "addAddress failed to add address $dnsRoute: invalid type $type"
                )
                this
            }
        }
    } catch (iae: IllegalArgumentException) {
        SdkLogger.errorWithTag(
            "DNSSettingsHandler",
            "addAddress failed to add address $dnsRoute: ${iae.message}"
        )
        this
    }
}

/**
 * Uses the same dispatch and error handling as addDnsAddress, but calls addRoute instead.
 */
internal fun VpnService.Builder.addDnsRoute(
    dnsRoute: DnsRoute
): VpnService.Builder {
    return try {
        val routeAddr: Any = dnsRoute.route
        when (routeAddr) {
            is String -> {
                addRoute(routeAddr, dnsRoute.prefixLength)
            }
            is InetAddress -> {
                addRoute(routeAddr, dnsRoute.prefixLength)
            }
            else -> {
                val type = routeAddr.javaClass
                SdkLogger.errorWithTag(
                    "DNSSettingsHandler",
                    "addAddress failed to add address $dnsRoute: invalid type $type"
                )
                this
            }
        }
    } catch (iae: IllegalArgumentException) {
        SdkLogger.errorWithTag(
            "DNSSettingsHandler",
            "addAddress failed to add address $dnsRoute: ${iae.message}"
        )
        this
    }
}
