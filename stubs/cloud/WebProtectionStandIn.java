// Stand-in for the maker's cloud, web protection part (strong-DNS config, the DNS-over-HTTPS filter, seccenter reports): part of CloudStandIn, not the real service.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;

/**
 * The web protection services of the cloud stand-in:
 * <ul>
 * <li>strongdns/config names this stand-in's DNS-over-HTTPS server (HTTPS on its own loopback port,
 * with a fixed self-signed certificate for 127.0.0.1 that this process is made to trust, as a test
 * device with the stand-in's certificate installed would).</li>
 * <li>The DNS-over-HTTPS server (RFC 8484, GET "dns" or POST) blocks the domains the run lists with
 * {@link #block} (and their subdomains): the answer is 0.0.0.0 with TXT texts in the additional
 * section ("status:" the threat flags, "reason:", "decision:", "categories:0x..", values hex-encoded
 * as the tunnel expects) and the block is recorded. Other names are resolved by this machine's
 * resolver (NXDOMAIN when it cannot).</li>
 * <li>connect/seccenter get_threats_v2, retrieve_scan_report and list_top_categories answer from the
 * recorded blocks; appapictrl/submit add records the traffic reports (their dns_requests).</li>
 * </ul>
 */
public final class WebProtectionStandIn {
    /** PKCS12 (password "standin"): an EC key and a self-signed certificate for IP 127.0.0.1. */
    private static final String KEYSTORE = ""
            + "MIID+gIBAzCCA6QGCSqGSIb3DQEHAaCCA5UEggORMIIDjTCCASQGCSqGSIb3DQEHAaCCARUEggERMIIBDTCCAQkGCyqGSIb3DQEM"
            + "CgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBQd8kHU/jl3pYWAg2+BEpxjcHhcHwICJxACASAwDAYIKoZI"
            + "hvcNAgkFADAdBglghkgBZQMEASoEEN40jELjuG7/Vf6d7JbvjdkEUJ6BhVlLy3tr9tOuArjvw2cNsehXkiLWIRfGOw2dcl34s+fL"
            + "H2tQIfRHb8gumTFsDv9e4Df8PjCUBunswow53VDssfkyVLywm9zUzfbOwXrpMTowFQYJKoZIhvcNAQkUMQgeBgBkAG8AaDAhBgkq"
            + "hkiG9w0BCRUxFAQSVGltZSAxNzk3NDMzOTIzNjYxMIICYQYJKoZIhvcNAQcGoIICUjCCAk4CAQAwggJHBgkqhkiG9w0BBwEwZgYJ"
            + "KoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFHtvkR+9zPq+YkQnDuwoIz4KONsdAgInEAIBIDAMBggqhkiG9w0CCQUAMB0GCWCG"
            + "SAFlAwQBKgQQ7rRJBOAQS91b1xaRjcWalICCAdCKcqrPqmn0cMheF/aMX1u7+k1i7+qmtr+zfTJQ/JdqeQjSCPiW2s+zqQinOaKd"
            + "gNqY5QC78M5F4mAQUhtNa7E/gtAaJQPKg8j6tQ7QeklpD21zC+giLro3pNT31FGXROfeUWmV39gvs0NNZinKeHcHvfivRCHSjwss"
            + "+RitOBVep5wdo3RA4K+UNIsGMTFvFif4zTtufNQhGSb5pbD07hBNb1m2SUvWJnsYi3bTBXdGdnetcWmOAWsXbg4+GP+7Er5jsCqf"
            + "ksm1zv+hTuRZkCk6tOtfH4CQCO5+xVxqglG6qNAWXi/ZSiVARdS9o4JEkgTAKgCKd3JXabZS/5ooq/ZxbH+h0wCROgRpzeDi+HXm"
            + "k6VEGBIzf7RVGGsWRAM2MWlo1HG+ZwH3GakrKEL18+Emb2n+DobhMR3c6iwyYIOl/tCdsGwgKZKem/BcoiFJxxxi7NkgsAkwads9"
            + "LEn0330mwfWeQeyFGAgRw7JW/YKjhi48RtN1cEPFSoilSwShCc3T1WAma2JQ4gPMW7V9tQdoEM93+sPyd8DsguIFdKlBMBErPReu"
            + "/fGPX9GOYUmMvgkWIxXFYIoGYk2Jh36Y6rlgUTrWgHpPXXKVUX7ICQpv3DBNMDEwDQYJYIZIAWUDBAIBBQAEIBGo/agFQyD/sxBt"
            + "23EC2w2Vr1wsADkBPpVI2JeHAw+EBBT+Jut1VruZUNGYYnzqbw5VkxL38AICJxA=";
    private static final char[] PASSWORD = "standin".toCharArray();

    private static final class Block {
        final int threatFlags;
        final String categoriesHex;

        Block(int threatFlags, String categoriesHex) {
            this.threatFlags = threatFlags;
            this.categoriesHex = categoriesHex;
        }
    }

    private static final class Hit {
        final String domain;
        final Block block;
        final long time;

        Hit(String domain, Block block, long time) {
            this.domain = domain;
            this.block = block;
            this.time = time;
        }
    }

    private final Map<String, Block> blocked = new ConcurrentHashMap<>();
    private final List<Hit> hits = Collections.synchronizedList(new ArrayList<>());
    private final List<long[]> traffic = Collections.synchronizedList(new ArrayList<>());
    private final HttpsServer doh;

    WebProtectionStandIn() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(KEYSTORE)), PASSWORD);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);
        doh = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        doh.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        doh.createContext("/dns-query", this::dnsQuery);
        doh.start();
        trust((X509Certificate) keyStore.getCertificate(keyStore.aliases().nextElement()));
    }

    void stop() {
        doh.stop(0);
    }

    /** Blocks a domain and its subdomains with the given threat flags (1 malware, 2 phishing, ...) and categories (hex, may be null). */
    public void block(String domain, int threatFlags, String categoriesHex) {
        blocked.put(domain.toLowerCase(Locale.ROOT), new Block(threatFlags, categoriesHex));
    }

    /** The DNS-over-HTTPS server's host and port, as the strong-DNS config names it. */
    public String dohHost() {
        return "127.0.0.1:" + doh.getAddress().getPort();
    }

    /** The domains blocked so far, in order. */
    public List<String> blockedQueries() {
        List<String> list = new ArrayList<>();
        synchronized (hits) {
            for (Hit hit : hits) list.add(hit.domain);
        }
        return list;
    }

    /** strongdns/config: strong DNS on, this stand-in's DoH server as the one server. */
    String strongDnsConfig() {
        JsonObject server = new JsonObject();
        JsonArray types = new JsonArray();
        types.add("doh");
        server.add("types", types);
        JsonArray ports = new JsonArray();
        ports.add(doh.getAddress().getPort());
        server.add("ports", ports);
        server.addProperty("address", "127.0.0.1");
        JsonArray servers = new JsonArray();
        servers.add(server);
        JsonArray benchmark = new JsonArray();
        benchmark.add(dohHost());
        JsonObject config = new JsonObject();
        config.addProperty("strongdns", true);
        config.add("servers", servers);
        config.add("benchmark", benchmark);
        config.addProperty("benchmark_interval", 3600);
        return config.toString();
    }

    /** The result of a web protection JSON-RPC call, or null when the call is not one of them. */
    JsonElement rpc(String key, JsonObject params) {
        switch (key) {
            case "connect/seccenter.get_threats_v2": {
                long from = number(params, "from_date", Long.MIN_VALUE);
                long to = number(params, "to_date", Long.MAX_VALUE);
                int count = (int) number(params, "count", Integer.MAX_VALUE);
                JsonArray threats = new JsonArray();
                List<Hit> list = hitsBetween(from, to);
                Collections.reverse(list);
                for (Hit hit : list) {
                    if (threats.size() >= count) break;
                    JsonObject threat = new JsonObject();
                    threat.addProperty("object", hit.domain);
                    threat.addProperty("object_type", "host");
                    threat.addProperty("status", hit.block.threatFlags);
                    threat.addProperty("timestamp", hit.time);
                    threats.add(threat);
                }
                return threats;
            }
            case "connect/seccenter.retrieve_scan_report": {
                long offset = number(params, "offset", 0);
                long from = day(string(params, "from_date"), offset, Long.MIN_VALUE);
                long to = day(string(params, "to_date"), offset, Long.MAX_VALUE - 86400000L) + 86400000L;
                long requests = 0;
                synchronized (traffic) {
                    for (long[] report : traffic) {
                        if (report[0] >= from && report[0] < to) requests += report[1];
                    }
                }
                JsonObject report = new JsonObject();
                report.addProperty("dns_requests", requests);
                report.addProperty("blocked", hitsBetween(from, to).size());
                return report;
            }
            case "connect/seccenter.list_top_categories": {
                long offset = number(params, "offset", 0);
                long from = day(string(params, "date"), offset, Long.MIN_VALUE);
                long to = from == Long.MIN_VALUE ? Long.MAX_VALUE : from + 86400000L;
                int limit = (int) number(params, "limit", Integer.MAX_VALUE);
                Map<String, Integer> counts = new HashMap<>();
                for (Hit hit : hitsBetween(from, to)) {
                    if (hit.block.categoriesHex != null) counts.merge(hit.block.categoriesHex, 1, Integer::sum);
                }
                List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
                sorted.sort((a, b) -> b.getValue() - a.getValue());
                JsonArray categories = new JsonArray();
                for (Map.Entry<String, Integer> entry : sorted) {
                    if (categories.size() >= limit) break;
                    JsonObject category = new JsonObject();
                    category.addProperty("category", entry.getKey());
                    category.addProperty("count", entry.getValue());
                    categories.add(category);
                }
                return categories;
            }
            case "appapictrl/submit.add": {
                long requests = 0;
                if (params.has("reports") && params.get("reports").isJsonArray()) {
                    for (JsonElement report : params.getAsJsonArray("reports")) {
                        if (!report.isJsonObject()) continue;
                        JsonElement groups = report.getAsJsonObject().get("dns_requests");
                        if (groups == null || !groups.isJsonArray()) {
                            requests += number(report.getAsJsonObject(), "dns_requests", 0);
                            continue;
                        }
                        // The app's form: one group per app, each with the domains it looked up.
                        for (JsonElement group : groups.getAsJsonArray()) {
                            JsonElement domains = group.isJsonObject() ? group.getAsJsonObject().get("domains") : null;
                            requests += domains != null && domains.isJsonArray() ? domains.getAsJsonArray().size() : 1;
                        }
                    }
                }
                traffic.add(new long[]{System.currentTimeMillis(), requests});
                return new com.google.gson.JsonPrimitive("OK");
            }
            default:
                return null;
        }
    }

    private List<Hit> hitsBetween(long from, long to) {
        List<Hit> list = new ArrayList<>();
        synchronized (hits) {
            for (Hit hit : hits) {
                if (hit.time >= from && hit.time < to) list.add(hit);
            }
        }
        return list;
    }

    private void dnsQuery(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        try {
            byte[] wire;
            if ("POST".equals(exchange.getRequestMethod())) {
                wire = exchange.getRequestBody().readAllBytes();
            } else {
                String dns = null;
                String query = exchange.getRequestURI().getRawQuery();
                for (String part : query == null ? new String[0] : query.split("&")) {
                    if (part.startsWith("dns=")) dns = part.substring(4);
                }
                if (dns == null) throw new IOException("no dns parameter");
                wire = Base64.getUrlDecoder().decode(dns);
            }
            answer = resolve(new Message(wire)).toWire();
        } catch (Exception e) {
            status = 400;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/dns-message");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private Message resolve(Message query) throws Exception {
        Record question = query.getQuestion();
        Message reply = new Message(query.getHeader().getID());
        reply.getHeader().setFlag(Flags.QR);
        reply.getHeader().setFlag(Flags.RA);
        reply.addRecord(question, Section.QUESTION);
        Name name = question.getName();
        String domain = name.toString(true).toLowerCase(Locale.ROOT);
        Block block = blockFor(domain);
        if (block != null) {
            hits.add(new Hit(domain, block, System.currentTimeMillis()));
            reply.addRecord(new ARecord(name, DClass.IN, 60, InetAddress.getByAddress(new byte[4])), Section.ANSWER);
            List<String> texts = new ArrayList<>();
            texts.add("decision:" + hex("cloud"));
            texts.add("reason:" + hex("1"));
            texts.add("status:" + hex(Integer.toString(block.threatFlags)));
            if (block.categoriesHex != null) texts.add("categories:0x" + block.categoriesHex);
            reply.addRecord(new TXTRecord(name, DClass.IN, 60, texts), Section.ADDITIONAL);
            return reply;
        }
        try {
            for (InetAddress address : InetAddress.getAllByName(domain)) {
                if (address.getAddress().length == 4) reply.addRecord(new ARecord(name, DClass.IN, 60, address), Section.ANSWER);
            }
        } catch (IOException e) {
            reply.getHeader().setRcode(Rcode.NXDOMAIN);
        }
        return reply;
    }

    private Block blockFor(String domain) {
        for (String d = domain; !d.isEmpty(); d = d.contains(".") ? d.substring(d.indexOf('.') + 1) : "") {
            Block block = blocked.get(d);
            if (block != null) return block;
        }
        return null;
    }

    /** Makes HttpsURLConnection in this process trust the stand-in's certificate besides the usual ones. */
    private static void trust(X509Certificate certificate) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager system = null;
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) system = (X509TrustManager) manager;
        }
        final X509TrustManager fallback = system;
        X509TrustManager both = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                fallback.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain.length > 0 && chain[0].equals(certificate)) return;
                fallback.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return fallback.getAcceptedIssuers();
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{both}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private static String hex(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) out.append(String.format("%02x", b));
        return out.toString();
    }

    /** A yyyy-MM-dd day's start in the device's zone (offset in ms), or otherwise when absent or not a day. */
    private static long day(String text, long offset, long otherwise) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return format.parse(text).getTime() - offset;
        } catch (ParseException | RuntimeException e) {
            return otherwise;
        }
    }

    private static long number(JsonObject object, String key, long otherwise) {
        try {
            return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsLong() : otherwise;
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }
}
