/*
 * Pairs an untyped route address, given as a String or InetAddress, with a prefix length.
 */
package app.vpn.dns

internal data class DnsRoute(val route: Any, val prefixLength: Int) {
	override fun toString(): String {
		return "DNSRoute(route=$route, prefixLength=$prefixLength)"
	}
}
