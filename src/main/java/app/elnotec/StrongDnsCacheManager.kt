/*
 * Implements the cache callbacks given to the tunnel's default DNS without keeping any state.
 * Lookups always return null, so no query is answered from it, and clearCache does nothing.
 */
package app.elnotec

import app.strongdns.StrongDnsEntry
import app.strongdns.parseIpList
import bd.CacheManager
import bd.ParentalQuery
import java.nio.charset.StandardCharsets

// strong dns cache
class StrongDnsCacheManager : CacheManager {
    override fun isStrongDnsDomainCached(domainBytesArray: ByteArray?, isIpv6: Boolean): ParentalQuery? {
        return null
    }

    /**
     * Decodes the domain and IP bytes and builds an entry only when all of them are present; it
     * always returns null.
     */
    override fun cacheStrongDnsDomainIp(parentalQuery: ParentalQuery?): ParentalQuery? {
        val domainName = parentalQuery?.domain?.let { String(it, StandardCharsets.UTF_8) }
        val ipList = parentalQuery?.getIPs()?.let { String(it, StandardCharsets.UTF_8) }?.let { parseIpList(it) }

        if (parentalQuery != null && domainName != null && ipList != null) {
            // the entry is built but not stored anywhere
            StrongDnsEntry(domainName, parentalQuery.onFallback, ipList)
        }

        return null
    }

    override fun clearCache() {
    }
}
