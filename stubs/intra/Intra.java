// Stand-in for the native DNS-over-HTTPS tunnel library (gomobile bindings, served by no registry): only the members this project calls.
package intra;

import bd.CacheManager;
import bd.DoHEventsHandler;
import bd.TunnelUrlManager;

/** Entry points of the tunnel library. */
public final class Intra {
    private static volatile long logLevel;
    private static volatile long consoleLogLevel;

    private Intra() {
    }

    /** Starts a tunnel on the TUN descriptor with the given MTU, fake DNS addresses and default resolver. */
    public static Tunnel connect(int fd, long mtu, String fakeDns, DefaultDNS defaultDns, Bridge bridge) throws Exception {
        if (defaultDns == null) throw new IllegalArgumentException("no default DNS");
        return new Tunnel(fd, mtu, defaultDns, bridge);
    }

    /**
     * Builds the default resolver: type "DNS-over-HTTPS" (url, bootstrap ips) or "DNS" (url is a
     * comma-separated list of plain DNS servers).
     */
    public static DefaultDNS newDefaultBdDNS(String type, String url, String ips, String profile,
                                             CacheManager cacheManager, DoHEventsHandler eventsHandler,
                                             TunnelUrlManager urlManager) throws Exception {
        return new DefaultDNS(type, url, ips, profile, cacheManager, eventsHandler, urlManager);
    }

    /** Sets (null clears) the system DoH URL, which takes precedence over the transports. */
    public static void setSystemDNS(Tunnel tunnel, String url) throws Exception {
        if (tunnel == null) throw new IllegalArgumentException("no tunnel");
        tunnel.systemDnsUrl = url;
    }

    public static void addDoHTransport(Tunnel tunnel, String id, String url, String ips) throws Exception {
        if (tunnel == null) throw new IllegalArgumentException("no tunnel");
        tunnel.transportUrl = url;
    }

    public static void logLevel(long level, long consoleLevel) {
        logLevel = level;
        consoleLogLevel = consoleLevel;
    }
}
