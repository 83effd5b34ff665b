// Stand-in for the native DNS-over-HTTPS tunnel library (gomobile bindings, served by no registry): only the members this project calls.
package intra;

import bd.CacheManager;
import bd.DoHEventsHandler;
import bd.TunnelUrlManager;

/** The resolver the tunnel starts with: DNS-over-HTTPS at url, or plain DNS at the listed servers. */
public class DefaultDNS {
    final String type;
    final String url;
    final String ips;
    final String profile;
    final CacheManager cacheManager;
    final DoHEventsHandler eventsHandler;
    final TunnelUrlManager urlManager;

    DefaultDNS(String type, String url, String ips, String profile, CacheManager cacheManager,
               DoHEventsHandler eventsHandler, TunnelUrlManager urlManager) {
        this.type = type;
        this.url = url;
        this.ips = ips;
        this.profile = profile;
        this.cacheManager = cacheManager;
        this.eventsHandler = eventsHandler;
        this.urlManager = urlManager;
    }
}
