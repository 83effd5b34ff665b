/*
 * Builds the tunnel's virtual gateway, router and DNS addresses in the 10.111.222.x range, along
 * with the IPv4 route list. Each address string comes from a VirtualAddress template whose host
 * number (1, 2 or 3) fills the last octet. For example, the gateway is 10.111.222.1. The route
 * list either covers everything with one default route or, when private IPs are excluded, covers
 * only the gaps between reserved blocks plus host routes to the virtual addresses.
 */
package app.vpn.dns

import app.diagnostics.SdkLogger
import connections.IpUtil
import connections.IpUtil.CidrBlock
import util.ListUtils
import java.net.InetAddress
import java.net.SocketException
import java.net.UnknownHostException

internal object DnsRoutes {

    val gatewayRoute: DnsRoute
        get() {
            return DnsRoute(
                VirtualAddress.GATEWAY.make("10.111.222.%d"),
                24
            )
        }

	val dnsRoute: DnsRoute
		get() {
			return DnsRoute(
                VirtualAddress.DNS.make("10.111.222.%d"),
				32
			)
		}

	val dnsAddress: String
        get() = VirtualAddress.DNS.make("10.111.222.%d")

    /**
     * Joins the IPv4 and IPv6 DNS host strings, each with port 53 attached, using a comma.
     */
    val dnsServers: String
        get() {
            val dnsServerIpv4 = VirtualAddress.DNS.make("10.111.222.%d", 53)
            val dnsServerIpv6 = VirtualAddress.DNS.make("fd66:f83a:c650::%d", 53)
            return "$dnsServerIpv4,$dnsServerIpv6"
        }

	/**
	 * If privateIps is false, one default route is returned. If it is true, the public IPv4 space
	 * is returned as CIDR routes, plus host routes to the virtual addresses.
	 */
	fun buildIpv4Routes(privateIps: Boolean = false): List<DnsRoute> {
		val routeList = java.util.ArrayList<DnsRoute>()
		if (privateIps) {
            SdkLogger.infoWithTag(
                "DNSSettingsHandler",
				"addRoute4: privateIps is true, adding routes")
			val exceptionList: MutableList<CidrBlock> =
                ArrayList(
                    mutableListOf(
						CidrBlock("127.0.0.0", 8),
						CidrBlock("10.0.0.0", 8),
						CidrBlock("172.16.0.0", 12),
						CidrBlock("192.168.0.0", 16),
						CidrBlock("169.254.0.0", 16),
						CidrBlock("224.0.0.0", 3)
					)
				)
			// The gap walk below needs these blocks in ascending address order.
			ListUtils.prepare(exceptionList)
			try {
				// Route the gaps between the excluded ranges listed above
				var previous = InetAddress.getByName("0.0.0.0")
				var next: InetAddress
				for (cb in exceptionList) {
					val last = cb.networkAddress
					next = IpUtil.previousAddress(last)!!
					val blocks = IpUtil.toCidrBlocks(previous, next)
					if (blocks != null) {
						for (block in blocks) {
							try {
								val route = block.address
								if (route != null) {
                                    routeList.add(
										DnsRoute(
                                            route,
											block.prefix
                                        )
									)
								}
							} catch (e: Exception) {
                                // A failed route is logged and skipped, and the remaining blocks
                                // are still added.
                                SdkLogger.errorWithTag(
                                    "DNSSettingsHandler",
									"exception while adding route: " + e.message
								)
							}
						}
					}
					previous = IpUtil.nextAddress(cb.lastAddress)
				}
			} catch (se: SocketException) {
                // A socket or lookup error ends the walk, but the routes gathered so far are kept.
                SdkLogger.errorWithTag(
                    "DNSSettingsHandler",
					"addRoute4: " + se.message
				)
			} catch (ue: UnknownHostException) {
                SdkLogger.errorWithTag(
                    "DNSSettingsHandler",
					"addRoute4: "
							+ ue.message
				)
			}

            routeList.add(
				DnsRoute(
                    VirtualAddress.GATEWAY.make("10.111.222.%d"),
					32
				)
			)
			routeList.add(dnsRoute)
            routeList.add(
				DnsRoute(
                    VirtualAddress.ROUTER.make("10.111.222.%d"),
					32
				)
			)
		} else {
            SdkLogger.infoWithTag(
                "DNSSettingsHandler",
				"addRoute4: privateIps is false, adding default route"
			)
			routeList.add(DnsRoute("0.0.0.0", 0))
		}
		return routeList
	}

}
