// Stand-in for the native DNS-over-HTTPS tunnel library (gomobile bindings, served by no registry): only the members this project calls.
package bd;

/** Cache of strong-DNS answers the tunnel consults before asking the DoH server. */
public interface CacheManager {
    /** The cached answer for the domain, or null on a miss. */
    ParentalQuery isStrongDnsDomainCached(byte[] domainBytesArray, boolean isIpv6);

    ParentalQuery cacheStrongDnsDomainIp(ParentalQuery parentalQuery);

    void clearCache();
}
