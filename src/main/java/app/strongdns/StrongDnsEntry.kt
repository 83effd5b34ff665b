package app.strongdns

import java.net.InetAddress

/**
 * A strong-DNS answer: the domain, whether it came from the fallback resolver, and its addresses.
 */
data class StrongDnsEntry(val domain: String, val onFallback: Boolean, val ips: List<InetAddress>)

/**
 * Parses the tunnel's address text ("a,b", spaces allowed); entries that are not IP literals are
 * skipped.
 */
fun parseIpList(text: String): List<InetAddress> =
    text.split(",").map { it.trim() }.filter { it.isNotEmpty() }.mapNotNull { ip ->
        // Only literals: a name here would trigger a DNS lookup.
        if (ip.all { it.isDigit() || it == '.' || it == ':' || it in 'a'..'f' || it in 'A'..'F' }) {
            runCatching { InetAddress.getByName(ip) }.getOrNull()
        } else {
            null
        }
    }
