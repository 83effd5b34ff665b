// Stand-in for the native DNS-over-HTTPS tunnel library (gomobile bindings, served by no registry): only the members this project calls.
package intra;

import backend.DNSResolver;
import bd.ParentalQuery;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

/**
 * A connected tunnel. The native library reads DNS packets from the TUN descriptor; this stand-in
 * answers names handed to {@link #query(String)} the same way: from the strong-DNS cache, else
 * from the DoH server (RFC 8484 GET, "dns" parameter), else from the plain resolvers of a "DNS"
 * default. An answer whose address is 0.0.0.0 (or ::) is a block: the handler hears of it with
 * the TXT texts of the answer's additional section ("decision:..", "reason:..", "status:..",
 * "categories:0x.."), unless the bridge says the domain is whitelisted.
 */
public class Tunnel {
    private final DefaultDNS defaultDns;
    private final Bridge bridge;
    private final DNSResolver resolver = new DNSResolver();
    private volatile boolean connected = true;
    volatile String systemDnsUrl;
    volatile String transportUrl;
    private int fd;
    private long mtu;
    private long proto;
    private long route;
    private String pcap;
    private long dnsMode;
    private long filterMode;
    private long proxyMode;

    Tunnel(int fd, long mtu, DefaultDNS defaultDns, Bridge bridge) {
        this.fd = fd;
        this.mtu = mtu;
        this.defaultDns = defaultDns;
        this.bridge = bridge;
    }

    public boolean isConnected() { return connected; }

    public void disconnect() { connected = false; }

    public DNSResolver getResolver() { return resolver; }

    public void setLinkAndRoutes(int fd, long mtu, long proto) {
        this.fd = fd;
        this.mtu = mtu;
        this.proto = proto;
    }

    public void setRoute(long route) { this.route = route; }

    public void setPcap(String pcap) { this.pcap = pcap; }

    public void setTunMode(long dnsMode, long filterMode, long proxyMode) {
        this.dnsMode = dnsMode;
        this.filterMode = filterMode;
        this.proxyMode = proxyMode;
    }

    /** The DoH URL in use: the system DNS if set, else the added transport, else the default's. */
    public String getDohUrl() {
        if (systemDnsUrl != null) return systemDnsUrl;
        if (transportUrl != null) return transportUrl;
        return defaultDns != null && "DNS-over-HTTPS".equals(defaultDns.type) ? defaultDns.url : null;
    }

    /** Resolves an A query for domain through the tunnel; returns the answer's addresses. */
    public List<String> query(String domain) throws Exception {
        if (!connected) throw new IllegalStateException("tunnel is not connected");
        String fqdn = domain.endsWith(".") ? domain : domain + ".";
        byte[] domainBytes = fqdn.getBytes(StandardCharsets.UTF_8);
        if (defaultDns != null && defaultDns.cacheManager != null) {
            ParentalQuery cached = defaultDns.cacheManager.isStrongDnsDomainCached(domainBytes, false);
            if (cached != null && cached.getIPs() != null) {
                return splitIps(new String(cached.getIPs(), StandardCharsets.UTF_8));
            }
        }
        Message question = Message.newQuery(Record.newRecord(Name.fromString(fqdn), Type.A, DClass.IN));
        String url = getDohUrl();
        Message answer;
        boolean onFallback = false;
        if (url != null) {
            answer = queryDoh(url, question);
        } else {
            answer = queryPlain(question);
            onFallback = true;
        }
        ParentalQuery parentalQuery = new ParentalQuery();
        parentalQuery.setDomain(domainBytes);
        parentalQuery.setOnFallback(onFallback);
        List<String> ips = new ArrayList<>();
        boolean blocked = false;
        for (Record record : answer.getSection(Section.ANSWER)) {
            String ip = null;
            if (record instanceof ARecord) ip = ((ARecord) record).getAddress().getHostAddress();
            if (record instanceof AAAARecord) ip = ((AAAARecord) record).getAddress().getHostAddress();
            if (ip == null) continue;
            if (ip.equals("0.0.0.0") || ip.equals("0:0:0:0:0:0:0:0") || ip.equals("::")) blocked = true;
            ips.add(ip);
        }
        parentalQuery.setIPs(String.join(",", ips).getBytes(StandardCharsets.UTF_8));
        for (Record record : answer.getSection(Section.ADDITIONAL)) {
            if (!(record instanceof TXTRecord)) continue;
            for (String text : ((TXTRecord) record).getStrings()) {
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                if (text.startsWith("decision:")) parentalQuery.setDecisionMaker(bytes);
                else if (text.startsWith("reason:")) parentalQuery.setBlockedReason(bytes);
                else if (text.startsWith("status:")) parentalQuery.setStatus(bytes);
                else if (text.startsWith("categories:")) parentalQuery.setCategories(bytes);
            }
        }
        if (blocked && bridge != null && bridge.isWhitelisted(fqdn.substring(0, fqdn.length() - 1))) {
            // A whitelisted domain is let through: no block is reported and the sinkhole
            // address is not handed out.
            ips.clear();
            return ips;
        }
        if (blocked) {
            if (defaultDns != null && defaultDns.eventsHandler != null) {
                defaultDns.eventsHandler.onBlockDomain(parentalQuery);
            }
        } else if (defaultDns != null && defaultDns.cacheManager != null) {
            defaultDns.cacheManager.cacheStrongDnsDomainIp(parentalQuery);
        }
        return ips;
    }

    private Message queryDoh(String url, Message question) throws Exception {
        String dns = Base64.getUrlEncoder().withoutPadding().encodeToString(question.toWire());
        URL target = new URL(url + (url.contains("?") ? "&" : "?") + "dns=" + dns);
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            connection.setRequestProperty("Accept", "application/dns-message");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code != 200) throw new java.io.IOException("DoH server answered HTTP " + code);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return new Message(out.toByteArray());
            }
        } finally {
            connection.disconnect();
        }
    }

    private Message queryPlain(Message question) throws Exception {
        Exception last = new IllegalStateException("no plain DNS server");
        String servers = defaultDns != null ? defaultDns.url : "";
        for (String server : splitIps(servers)) {
            try {
                return new SimpleResolver(server).send(question);
            } catch (Exception e) {
                last = e;
            }
        }
        throw last;
    }

    private static List<String> splitIps(String text) {
        List<String> result = new ArrayList<>();
        if (text == null) return result;
        for (String part : text.split(",")) {
            if (!part.trim().isEmpty()) result.add(part.trim());
        }
        return result;
    }
}
