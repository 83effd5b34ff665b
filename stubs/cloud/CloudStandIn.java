// Stand-in for the maker's cloud (JSON-RPC and REST services): a small local HTTP server on loopback for tests and the host example, not the real service.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A plain stand-in for the cloud the app talks to, served on 127.0.0.1.
 * <ul>
 * <li>Sign-in: one account, set with {@link #setAccount}; a login whose token is that account's
 * token gets a user token (or, on the JWT path, ES256 tokens signed by a key made at start, with
 * its JWKS); an empty token is refused with -32602 and any other token with 32004.</li>
 * <li>Licence and subscription services always refuse: no subscription, trial refused, redeem
 * code not valid, no service switch.</li>
 * <li>Every other service records what it receives ({@link #requests}) and answers in the shape
 * the app parses.</li>
 * </ul>
 * Point the app at {@link #url()}: AppSettings' server URL and dispatch list, and the
 * NIMBUS_AM_TARGET and connect_server_url strings (http://127.0.0.1:18080/ with the default port).
 */
public final class CloudStandIn {

    /** The port the app's string resources name. */
    public static final int DEFAULT_PORT = 18080;

    /** One request the stand-in received. */
    public static final class Received {
        public final String httpMethod;
        public final String path;
        /** The JSON-RPC method, or null for a REST call. */
        public final String rpcMethod;
        public final String body;

        Received(String httpMethod, String path, String rpcMethod, String body) {
            this.httpMethod = httpMethod;
            this.path = path;
            this.rpcMethod = rpcMethod;
            this.body = body;
        }

        @Override
        public String toString() {
            return httpMethod + " " + path + (rpcMethod != null ? " " + rpcMethod : "") + " " + body;
        }
    }

    private final HttpServer server;
    /** Web protection: strong-DNS config, the DNS-over-HTTPS filter and its block list, seccenter reports. */
    public final WebProtectionStandIn web = new WebProtectionStandIn();
    private final KeyPair keyPair;
    private final String kid = "stand-in-key";
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> issuedTokens = Collections.synchronizedSet(new HashSet<>());
    private volatile String accountEmail = "user@example.com";
    private volatile String accountToken = "stand-in-account-token";
    private volatile String userToken = "stand-in-user-token";
    private volatile boolean useJwt = false;
    private volatile String appId = "";
    /** Package name to the verdict code the observer's lookups get (1 malware, 4 PUA, 0 clean). */
    private final java.util.Map<String, Integer> verdicts = new java.util.concurrent.ConcurrentHashMap<>();
    /** What the observer's control-stage report ("lambada") is answered with. */
    private volatile String controlStage = "{}";
    /** The "logs" object the app-defaults reply carries (JSON object, module name to error logging on), or none when null. */
    private volatile String defaultLogs = null;
    /** The links the scam-alert URL check ("lambada/android/scam_alert/url") answers as phishing. */
    private final Set<String> badLinks = Collections.synchronizedSet(new HashSet<>());
    /** Account privacy ("connect/overflow"): the watched accounts by e-mail, in the order added. */
    private final java.util.Map<String, JsonObject> overflowAccounts = new java.util.LinkedHashMap<>();
    /** The breach database a leak check looks e-mails up in: e-mail to its leaks ({leak, date}). */
    private final java.util.Map<String, JsonArray> breaches = new java.util.concurrent.ConcurrentHashMap<>();
    /** The leaks checks have found so far ({email, leak, date, solved}). */
    private final List<JsonObject> foundLeaks = new ArrayList<>();
    private volatile int inventoryLimit = 5;
    private volatile int scanLimit = 10;

    private CloudStandIn(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keyPair = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a stand-in on the given loopback port (0 picks a free one). */
    public static CloudStandIn start(int port) throws Exception {
        CloudStandIn standIn = new CloudStandIn(port);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
        web.stop();
    }

    /** The base URL, with a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The account sign-in accepts: its e-mail and the token the app signs in with. */
    public void setAccount(String email, String token) {
        accountEmail = email;
        accountToken = token;
    }

    /** The app id a bootstrap (auto) login answers with; it must be the app's own id. */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** What bucket-testing answers for use_jwt, which switches the app to the JWT sign-in. */
    public void setUseJwt(boolean useJwt) {
        this.useJwt = useJwt;
    }

    /**
     * The verdict the app-reputation ("lambada" prescan) and behaviour ("lambada_bx_scan") lookups
     * get for a package: 1 malware, 4 PUA, 0 clean, as a final verdict (ttl 0). Packages not set are
     * answered clean for an hour (ttl 3600, a temporary verdict).
     */
    public void setVerdict(String packageName, int code) {
        verdicts.put(packageName, code);
    }

    /** The control-stage configuration (JSON object) the observer's periodic report gets back. */
    public void setControlStage(String json) {
        controlStage = json;
    }

    /** The error-log settings ("logs": module name to on/off, a JSON object) the app's defaults ("getDefaults") answer with. */
    public void setDefaultLogs(String json) {
        defaultLogs = json;
    }

    /** A leak the breach database knows for an e-mail; a leak check of that (validated) e-mail finds it. */
    public void addBreach(String email, String leak, long date) {
        JsonObject entry = new JsonObject();
        entry.addProperty("leak", leak);
        entry.addProperty("date", date);
        breaches.computeIfAbsent(email, e -> new JsonArray()).add(entry);
    }

    /** The validation code last mailed to an added e-mail (null when it is not in the list). */
    public String validationCode(String email) {
        synchronized (overflowAccounts) {
            JsonObject account = overflowAccounts.get(email);
            return account == null ? null : string(account, "code");
        }
    }

    /** Every request received so far, in order. */
    public List<Received> requests() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The requests received on a path (without the leading slash), e.g. "connect/ping". */
    public List<Received> requestsTo(String path) {
        List<Received> list = new ArrayList<>();
        for (Received r : requests()) {
            if (r.path.equals(path)) list.add(r);
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        while (path.startsWith("/")) path = path.substring(1);
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        // A gzip-encoded body (Content-Encoding: gzip, as the observer's client sends) is unpacked first
        boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        String body = readBody(gzip ? new java.util.zip.GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody());
        JsonObject request = parseObject(body);
        String rpcMethod = request != null && request.has("method") ? request.get("method").getAsString() : null;
        received.add(new Received(exchange.getRequestMethod(), path, rpcMethod, body));

        int status = 200;
        String answer;
        try {
            if (path.endsWith("jwks.json")) {
                answer = jwks();
            } else if (path.startsWith("connect/auth/v1/")) {
                String[] reply = tokenService(path.substring("connect/auth/v1/".length()), request);
                status = Integer.parseInt(reply[0]);
                answer = reply[1];
            } else if (path.equals("connect/dcr")) {
                String[] reply = dispatch(request);
                status = Integer.parseInt(reply[0]);
                answer = reply[1];
            } else if (path.equals("strongdns/config")) {
                answer = web.strongDnsConfig();
            } else if (path.equals("bdnc/config")) {
                JsonObject config = new JsonObject();
                JsonArray servers = new JsonArray();
                servers.add(url());
                config.add("servers", servers);
                config.addProperty("benchmarkInterval", 86400);
                answer = config.toString();
            } else if (path.equals("lambada") || path.equals("lambada_bx_scan")) {
                answer = observerLookup(path, request);
            } else if (path.equals("lambada/android/scam_alert/url")) {
                answer = linkVerdict(request);
            } else if (path.startsWith("upload/")) {
                // The stored file's id, which the uploader hands on (e.g. as a photo's katastif_id)
                answer = "{\"status\":\"ok\",\"file_uid\":\"" + path.substring("upload/".length()) + "\"}";
            } else if (rpcMethod != null) {
                answer = rpc(path, rpcMethod, params(request), request.get("id"));
            } else if (request != null && request.has("code") && request.has("partner_id")) {
                // Partner sign-in: the code is the account's token.
                String code = request.get("code").getAsString();
                if (!code.equals(accountToken)) {
                    status = 409;
                    answer = "{\"error\":\"invalid code\"}";
                } else {
                    answer = "{\"user_token\":\"" + accountToken + "\"}";
                }
            } else {
                answer = "{\"status\":\"ok\"}";
            }
        } catch (RuntimeException e) {
            status = 500;
            answer = "{\"error\":\"" + e + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Adds a link the scam-alert URL check answers as phishing; every other link is clean. */
    public void addBadLink(String link) {
        badLinks.add(link);
    }

    /**
     * The scam-alert URL check ({"url": link, ...}): a link on the bad list gets status 1 with the
     * "phishing" category and status message, any other link status 0 and no category.
     */
    private String linkVerdict(JsonObject request) {
        boolean bad = request != null && badLinks.contains(string(request, "url"));
        JsonObject verdict = new JsonObject();
        verdict.addProperty("status_code", bad ? 1 : 0);
        JsonArray categories = new JsonArray();
        if (bad) categories.add("phishing");
        verdict.add("status_message", categories.deepCopy());
        verdict.add("categories", categories);
        verdict.addProperty("ttl", 3600);
        verdict.addProperty("_id", UUID.randomUUID().toString());
        return verdict.toString();
    }

    /**
     * The behaviour observer's calls: a prescan ("a": {"p": package}) or a behaviour report ("e":
     * the event, naming its package) get the package's verdict; anything else on "lambada" (events,
     * the clean-state report) gets the control stage.
     */
    private String observerLookup(String path, JsonObject request) {
        String packageName = null;
        if (request != null && request.has("a") && request.get("a").isJsonObject()) {
            packageName = string(request.getAsJsonObject("a"), "p");
        } else if (request != null && request.has("e") && request.get("e").isJsonObject()) {
            String event = request.getAsJsonObject("e").toString();
            for (String listed : verdicts.keySet()) {
                if (event.contains("\"" + listed + "\"")) {
                    packageName = listed;
                }
            }
        }
        if (packageName == null && path.equals("lambada")) {
            return controlStage;
        }
        JsonObject verdict = new JsonObject();
        verdict.addProperty("code", packageName != null ? verdicts.getOrDefault(packageName, 0) : 0);
        // A verdict the run gave is final (ttl 0: it stands until the app changes); an app not on the
        // list is not known yet and is answered clean for an hour (a temporary verdict).
        verdict.addProperty("ttl", packageName != null && verdicts.containsKey(packageName) ? 0 : 3600);
        verdict.addProperty("ttl_sec", 3600);
        verdict.addProperty("silent", false);
        return verdict.toString();
    }

    /**
     * Account privacy: add (pending until validated with the mailed code), validate,
     * resend_validation, remove, list (inventory, leaks found and limits), check (looks the
     * validated e-mails up in the breach database) and discard (marks a found leak solved, or not
     * with undo_solved_leak).
     */
    private String overflow(String method, JsonObject params, JsonElement id) {
        String email = string(params, "email");
        JsonObject result = new JsonObject();
        synchronized (overflowAccounts) {
            JsonObject account = overflowAccounts.get(email);
            switch (method) {
                case "add":
                    if (!email.contains("@")) return error(id, 32602, "Invalid e-mail");
                    if (account != null) return error(id, 39121, "Duplicate e-mail");
                    if (overflowAccounts.size() >= inventoryLimit) return error(id, 39120, "Limit reached");
                    account = new JsonObject();
                    account.addProperty("email", email);
                    account.addProperty("state", "pending");
                    account.addProperty("code", newValidationCode());
                    overflowAccounts.put(email, account);
                    break;
                case "resend_validation":
                    if (account == null) return error(id, 39151, "E-mail not found");
                    account.addProperty("code", newValidationCode());
                    break;
                case "validate":
                    if (account == null) return error(id, 39140, "Invalid pair");
                    if (!string(account, "code").equals(string(params, "code"))) return error(id, 181, "Invalid code");
                    account.addProperty("state", "validated");
                    break;
                case "remove":
                    if (account == null) return error(id, 39151, "E-mail not found");
                    overflowAccounts.remove(email);
                    foundLeaks.removeIf(leak -> string(leak, "email").equals(email));
                    break;
                case "list": {
                    JsonArray inventory = new JsonArray();
                    for (JsonObject a : overflowAccounts.values()) {
                        JsonObject item = new JsonObject();
                        item.addProperty("email", string(a, "email"));
                        item.addProperty("state", string(a, "state"));
                        inventory.add(item);
                    }
                    result.add("inventory", inventory);
                    result.add("summary", summary());
                    result.addProperty("inventory_limit", inventoryLimit);
                    result.addProperty("scan_limit", scanLimit);
                    break;
                }
                case "check":
                    for (JsonObject a : overflowAccounts.values()) {
                        if (!string(a, "state").equals("validated")) continue;
                        JsonArray known = breaches.getOrDefault(string(a, "email"), new JsonArray());
                        for (JsonElement element : known) {
                            JsonObject breach = element.getAsJsonObject();
                            if (findLeak(string(a, "email"), string(breach, "leak")) != null) continue;
                            JsonObject leak = breach.deepCopy();
                            leak.addProperty("email", string(a, "email"));
                            leak.addProperty("solved", 0);
                            foundLeaks.add(leak);
                        }
                    }
                    result.add("summary", summary());
                    break;
                case "discard": {
                    JsonObject leak = findLeak(email, string(params, "leak"));
                    if (leak == null) return error(id, 39160, "Leak not found");
                    leak.addProperty("solved", params.has("undo_solved_leak") ? 0 : 1);
                    break;
                }
                default:
                    return error(id, -32601, "Method not found");
            }
        }
        result.addProperty("status", 0);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("jsonrpc", "2.0");
        envelope.add("id", id);
        envelope.add("result", result);
        return envelope.toString();
    }

    private JsonArray summary() {
        JsonArray summary = new JsonArray();
        for (JsonObject leak : foundLeaks) summary.add(leak.deepCopy());
        return summary;
    }

    private JsonObject findLeak(String email, String name) {
        for (JsonObject leak : foundLeaks) {
            if (string(leak, "email").equals(email) && string(leak, "leak").equals(name)) return leak;
        }
        return null;
    }

    private static String newValidationCode() {
        return String.format("%06d", new java.security.SecureRandom().nextInt(1_000_000));
    }

    /** A JSON-RPC call on a service path: the answer envelope with its result or error. */
    private String rpc(String service, String method, JsonObject params, JsonElement id) {
        JsonObject result = new JsonObject();
        String key = service + "." + method;
        JsonElement webResult = web.rpc(key, params);
        if (webResult != null) {
            JsonObject envelope = new JsonObject();
            envelope.addProperty("jsonrpc", "2.0");
            envelope.add("id", id);
            envelope.add("result", webResult);
            return envelope.toString();
        }
        if (service.equals("connect/overflow")) return overflow(method, params, id);
        if (key.equals("connect/subscription.list")) {
            // No subscription: the account's subscription list is empty.
            JsonObject envelope = new JsonObject();
            envelope.addProperty("jsonrpc", "2.0");
            envelope.add("id", id);
            envelope.add("result", new JsonArray());
            return envelope.toString();
        }
        switch (key) {
            case "connect/login.connect": {
                String token = string(params, "partner_user_token");
                if (token.isEmpty()) return error(id, -32602, "Empty token");
                if (!token.equals(accountToken)) return error(id, 32004, "Wrong credentials");
                result.addProperty("user_token", userToken);
                break;
            }
            case "connect/app_bootstrap.retrieve": {
                String token = string(params, "bootstrap_token");
                if (!token.equals(accountToken)) return error(id, 32004, "Wrong credentials");
                result.addProperty("user_token", userToken);
                result.addProperty("format_version", "1.0");
                result.addProperty("app_id", appId);
                break;
            }
            case "connect/push.register":
                // A push registration gets an id for the registration (the topic's push id).
                result.addProperty("status", "registration completed");
                result.addProperty("push_id", UUID.nameUUIDFromBytes(params.toString().getBytes(StandardCharsets.UTF_8)).toString());
                break;
            case "connect/push.unregister":
                result.addProperty("status", "unregister completed");
                break;
            case "connect/login.logout":
            case "connect/app_mgmt.report_app_state":
            case "connect/ping.ping":
                result.addProperty("status", "ok");
                break;
            case "connect/antitheft_mgmt.send_pic":
                result.addProperty("status", 0);
                break;
            case "connect/login.switch_context":
                result.addProperty("user_token", userToken);
                break;
            case "connect/app_mgmt.connect_app":
                result.addProperty("device_id", "stand-in-device");
                break;
            case "connect/user_info.getInfo":
                result.addProperty("email", accountEmail);
                result.addProperty("firstname", "Stand");
                result.addProperty("lastname", "In");
                result.addProperty("user_status", "active");
                result.add("groups", new JsonArray());
                break;
            case "connect/user_info.profiles_list":
                result.add("profiles", new JsonArray());
                break;
            case "connect/user_info.profile_get_active":
                result.addProperty("profile_type", "personal");
                break;
            case "connect/subscription.check":
            case "connect/subscription.switch_device_service":
                result.addProperty("status", 1);
                result.addProperty("reason", "NO_SUBSCRIPTION");
                result.addProperty("server_time", System.currentTimeMillis() / 1000);
                break;
            case "connect/subscription.remove_device":
                result.addProperty("status", 0);
                break;
            case "connect/subscription.redeem":
                result.addProperty("status", 1);
                result.addProperty("reason", "INVALID_CODE");
                break;
            case "connect/subscription_trial.request":
                result.addProperty("status", 1);
                result.addProperty("reason", "already_used");
                break;
            case "bucket-testing.get_settings": {
                JsonObject settings = new JsonObject();
                settings.addProperty("use_jwt", useJwt);
                result.add("settings", settings);
                break;
            }
            case "connect/default_app_settings.getDefaults":
                result.add("settings", new JsonObject());
                if (defaultLogs != null) result.add("logs", JsonParser.parseString(defaultLogs));
                break;
            case "katastif/manager.add": {
                String upload = UUID.randomUUID().toString();
                result.addProperty("id", upload);
                result.addProperty("uri", url() + "upload/" + upload);
                break;
            }
            default:
                result.addProperty("status", "ok");
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("jsonrpc", "2.0");
        envelope.add("id", id);
        envelope.add("result", result);
        return envelope.toString();
    }

    /**
     * The JWT dispatch: the account's token (or a bootstrap token or authorization code equal to
     * it) gets a dispatch token and the service URLs, at the top level of the reply.
     */
    private String[] dispatch(JsonObject request) {
        JsonObject params = params(request);
        String token = string(params, "token");
        if (token.isEmpty()) token = string(params, "bootstrap_token");
        if (token.isEmpty()) token = string(params, "authorization_code");
        if (!token.equals(accountToken)) return new String[]{"409", "{\"error\":\"wrong credentials\"}"};
        JsonObject reply = new JsonObject();
        reply.addProperty("token", jwt("dispatch+jwt", 600));
        reply.addProperty("connect_url", url());
        reply.addProperty("gpn_url", url());
        reply.addProperty("strongdns_url", url());
        reply.addProperty("format_version", "1.0");
        reply.addProperty("app_id", appId);
        return new String[]{"200", reply.toString()};
    }

    /** connect/auth/v1/tokens, revoke and switch_context (REST). */
    private String[] tokenService(String name, JsonObject request) {
        switch (name) {
            case "tokens": {
                String code = string(request, "code");
                if (!issuedTokens.contains(code)) return new String[]{"401", "{\"error\":\"invalid grant\"}"};
                return new String[]{"200", tokenPair().toString()};
            }
            case "revoke":
                issuedTokens.remove(string(request, "token"));
                return new String[]{"200", "{\"status\":0}"};
            case "switch_context":
                if (!issuedTokens.contains(string(request, "token"))) {
                    return new String[]{"401", "{\"error\":\"invalid token\"}"};
                }
                return new String[]{"200", tokenPair().toString()};
            default:
                return new String[]{"404", "{\"error\":\"unknown\"}"};
        }
    }

    private JsonObject tokenPair() {
        JsonObject pair = new JsonObject();
        pair.addProperty("access_token", jwt("at+jwt", 3600));
        pair.addProperty("refresh_token", jwt("rt+jwt", 86400));
        pair.addProperty("refresh_endpoint", "/connect/auth/v1/tokens");
        return pair;
    }

    /** An ES256 token of the given typ, issued by this stand-in and valid for the given seconds. */
    private String jwt(String typ, long lifetimeSeconds) {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "ES256");
        header.addProperty("typ", typ);
        header.addProperty("kid", kid);
        JsonObject payload = new JsonObject();
        String issuer = url().substring(0, url().length() - 1);
        payload.addProperty("iss", issuer);
        payload.addProperty("sub", accountEmail);
        payload.addProperty("jti", UUID.randomUUID().toString());
        payload.addProperty("exp", System.currentTimeMillis() / 1000 + lifetimeSeconds);
        JsonObject add = new JsonObject();
        add.addProperty("conn", url());
        add.addProperty("gpn", url());
        add.addProperty("sdns", url());
        payload.add("add", add);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String signingInput = b64.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(signingInput.getBytes(StandardCharsets.UTF_8));
            String token = signingInput + "." + b64.encodeToString(derToRaw(signature.sign()));
            issuedTokens.add(token);
            return token;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JWKS with this stand-in's one public key. */
    private String jwks() {
        ECPublicKey key = (ECPublicKey) keyPair.getPublic();
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        JsonObject jwk = new JsonObject();
        jwk.addProperty("kty", "EC");
        jwk.addProperty("x", b64.encodeToString(fixed(key.getW().getAffineX(), 32)));
        jwk.addProperty("y", b64.encodeToString(fixed(key.getW().getAffineY(), 32)));
        jwk.addProperty("crv", "P-256");
        jwk.addProperty("use", "sig");
        jwk.addProperty("alg", "ES256");
        jwk.addProperty("kid", kid);
        JsonArray keys = new JsonArray();
        keys.add(jwk);
        JsonObject set = new JsonObject();
        set.add("keys", keys);
        return set.toString();
    }

    /** DER SEQUENCE(r, s) to the fixed-width r||s form a JWS carries. */
    private static byte[] derToRaw(byte[] der) {
        int offset = 2;
        if ((der[1] & 0x80) != 0) offset += der[1] & 0x7f;
        int rLength = der[offset + 1];
        BigInteger r = new BigInteger(1, java.util.Arrays.copyOfRange(der, offset + 2, offset + 2 + rLength));
        offset += 2 + rLength;
        int sLength = der[offset + 1];
        BigInteger s = new BigInteger(1, java.util.Arrays.copyOfRange(der, offset + 2, offset + 2 + sLength));
        byte[] raw = new byte[64];
        System.arraycopy(fixed(r, 32), 0, raw, 0, 32);
        System.arraycopy(fixed(s, 32), 0, raw, 32, 32);
        return raw;
    }

    private static byte[] fixed(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[length];
        int copy = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - copy, out, length - copy, copy);
        return out;
    }

    private static String error(JsonElement id, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("jsonrpc", "2.0");
        envelope.add("id", id);
        envelope.add("error", error);
        return envelope.toString();
    }

    private static JsonObject params(JsonObject request) {
        if (request != null && request.has("params") && request.get("params").isJsonObject()) {
            return request.getAsJsonObject("params");
        }
        return new JsonObject();
    }

    private static String string(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return "";
        JsonElement value = object.get(key);
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static JsonObject parseObject(String body) {
        try {
            JsonElement element = JsonParser.parseString(body);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
