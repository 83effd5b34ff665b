/*
 * Sends JSON requests over OkHttp to a main cloud server, with optional fallback to backup
 * servers, and keeps one client per server URL. sendWithFallback puts the main server first, then
 * up to two shuffled backups, and tries each up to twice through sendOnce. sendOnce builds the
 * headers, gzips POST bodies and maps network failures to status codes. When backups are enabled,
 * refreshServers first fetches the server list from the main server through query, at most once
 * per benchmark interval. That list, the interval and the refresh time live in the
 * "LAMBADA_CLOUD_COMM" preferences, so the backup list is reloaded at construction.
 */
package app.cloud3;

import androidx.annotation.NonNull;

import app.config.AndroidSdkConfig;
import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.json.shim.CloudResponse;
import app.logging.LmbLogger;
import app.response.ParsedResponse;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.cloudcom.BdMelnoRex;
import com.lantavia.lambada.shared.cloudcom.InternetConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CloudClient {

    /**
     * Instances keyed by server URL; getInstance fills it while holding the class lock, giving one
     * client per URL.
     */
    public static final HashMap<String, CloudClient> CLIENTS = new HashMap<>();

    public final OkHttpClient httpClient;
    public final String tag;
    public final LmbLogger logger;
    public final AppContext context;
    public final String serverUrl;
    public final boolean backupServersEnabled;
    public final AndroidSdkConfig sdkConfig = new AndroidSdkConfig();
    /**
     * Backup server URLs, already normalized; a synchronized list because sendWithFallback copies
     * it while refreshServers may replace its contents.
     */
    public final List<String> servers;

    public CloudClient(AppContext context,
                       String serverUrl,
                       boolean backupServersEnabled,
                       OkHttpClient httpClient) {
        this.logger = LmbLogger.getInstance();
        this.tag = logger.getTag(this);
        this.context = context;
        this.serverUrl = serverUrl;
        this.backupServersEnabled = backupServersEnabled;
        this.httpClient = httpClient;

        // The id is not kept. The call only checks that BdMelnoRex is ready, and a failure is
        // reported so that construction still succeeds.
        try {
            getClientId();
        } catch (NullPointerException e) {
            context.reportError(e);
        }

        // Seeds the backups from the last saved set, so fallback works before the first refresh;
        // the order is shuffled before use anyway.
        servers = Collections.synchronizedList(new ArrayList<>(getStoredServers()));
    }

    public static synchronized CloudClient getInstance(
            AppContext context,
            String serverUrl,
            boolean shouldUseBackupServers) {
        // A later call with the same URL returns the existing client and ignores the new context
        // and backup flag.
        CloudClient client = CLIENTS.get(serverUrl);

        if (client == null) {
            OkHttpClient.Builder configBuilder = new OkHttpClient.Builder();
            // Connect, read and write timeouts are each 15 seconds; a timeout surfaces in sendOnce
            // as a 408 result.
            long timeout = 15L;
            OkHttpClient httpClient = configBuilder
                    .connectTimeout(timeout, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .writeTimeout(timeout, TimeUnit.SECONDS)
                    .build();

            client = new CloudClient(context, serverUrl, shouldUseBackupServers, httpClient);
            CLIENTS.put(serverUrl, client);
        }

        return CLIENTS.get(serverUrl);
    }

    /**
     * save last refresh time to shared preferences
     *
     * @param saveTime
     */
    public final void saveLastRefreshTime(long saveTime) {
        context.getPreferences("LAMBADA_CLOUD_COMM")
                .edit()
                .putLong("dispatch_last_refresh_time", saveTime)
                .apply();
    }

    /**
     * return last refresh time
     *
     * @return stored time
     */
    public final long getLastRefreshTime() {
        // Defaults to 0 when never saved, so the first refreshServers call sees a huge elapsed
        // time and queries.
        return context.getPreferences("LAMBADA_CLOUD_COMM")
                .getLong("dispatch_last_refresh_time", 0L);
    }

    /**
     * save benchmark interval to shared preferences
     *
     * @param saveTime
     */
    public final void saveBenchmarkInterval(long saveTime) {
        context.getPreferences("LAMBADA_CLOUD_COMM")
                .edit()
                .putLong("dispatch_benchmark_interval_time", saveTime)
                .apply();
    }

    /**
     * return benchmark interval in seconds
     *
     * @return stored interval
     */
    public final long getBenchmarkInterval() {
        // Seconds; the default of 7200 (two hours) applies until a response supplies
        // benchmarkInterval.
        return context.getPreferences("LAMBADA_CLOUD_COMM")
                .getLong("dispatch_benchmark_interval_time", 7200L);
    }

    /**
     * Turns a null id from BdMelnoRex into a NullPointerException; the constructor reports it, and
     * sendOnce maps it to a 400 result.
     */
    @NonNull
    public final String getClientId() throws NullPointerException {
        String clientId = BdMelnoRex.getNimbusClientId();
        if (clientId == null) {
            throw new NullPointerException("BdMelnoRex not initialized");
        }
        return clientId;
    }

    /**
     * Overwrites the stored set; the constructor reads it back through getStoredServers.
     */
    public final void saveServers(Set<String> list) {
        context.getPreferences("LAMBADA_CLOUD_COMM")
                .edit()
                .putStringSet("dispatch_server_list", list)
                .apply();
    }

    /**
     * Create url path and remove the last character if '/'
     *
     * @param baseUrl server url
     * @param entry   additional path
     * @return normalized url
     */
    public static String buildUrl(@NonNull String baseUrl, PathEntry entry) {
        String url = baseUrl;

        // A null entry returns baseUrl unchanged, trailing slash included.
        if (entry != null) {
            String path = entry.getName();
            // Joins with exactly one slash: "a/" plus "/v1/x/" gives "a/v1/x/", and the trim below
            // makes it "a/v1/x".
            if (url.endsWith("/")) {
                url += path.startsWith("/") ? path.substring(1) : path;
            } else {
                url += path.startsWith("/") ? path : "/" + path;
            }

            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
        }

        return url;
    }

    /**
     * Adds the https scheme when missing and removes a trailing '/';
     * an empty server falls back to the main server url
     *
     * @return server full url
     */
    public final String normalizeServer(String server) {
        String normalized = server;
        // A null or empty entry becomes the main server URL.
        if (normalized == null || normalized.isEmpty()) {
            return serverUrl;
        }

        if (!normalized.startsWith("http")) {
            normalized = "https://" + normalized;
        }

        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        return normalized;
    }

    /**
     * Retrieve last backup server list
     *
     * @return list of backup servers urls
     */
    public final Set<String> getStoredServers() {
        // Returns a fresh copy; an absent key gives an empty set.
        return new HashSet<>(
                context.getPreferences("LAMBADA_CLOUD_COMM")
                        .getStringSet("dispatch_server_list", Collections.emptySet()));
    }

    /**
     * Performs in-place update of the list of servers used as backup for SDKs
     * Nothing is queried until the benchmark interval has passed since the last refresh
     *
     * @throws InternetConnectionException
     */
    public synchronized void refreshServers() throws InternetConnectionException {
        // Elapsed seconds are compared with the interval: a refresh saved 3,600,000 ms ago gives
        // 3600 < 7200 and returns early. Math.abs also counts a clock set backward as elapsed
        // time.
        boolean skip = Math.abs(System.currentTimeMillis() - getLastRefreshTime()) / 1000
                < getBenchmarkInterval();
        if (skip) {
            return;
        }

        // A failed or non-2xx GET returns before the refresh time is saved, so the next call tries
        // again at once.
        JSONObject bdncResponse4 = query(serverUrl, sdkConfig);
        if (bdncResponse4 == null) {
            logger.error(tag, "bdnc query failed");
            return;
        }

        Set<String> servers;
        try {
            // getInt and getJSONArray throw JSONException for a missing key, which skips the rest
            // but still records the refresh time below; the interval is saved even if "servers" is
            // missing.
            int benchmarkInterval = bdncResponse4.getInt("benchmarkInterval");
            logger.debug(tag, " benchmarkInterval = " + benchmarkInterval);
            saveBenchmarkInterval(benchmarkInterval);

            JSONArray jsonArray = bdncResponse4.getJSONArray("servers");
            servers = new HashSet<>();
            if(jsonArray != null) {
                logger.debug(tag, "Loading backup server list... ");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Entries that normalize to the same URL collapse into one in the set.
                    String serv = normalizeServer(jsonArray.getString(i));
                    servers.add(serv);
                    logger.debug(tag, " server = " + serv);
                }
                // Clearing, refilling and saving under the list's own lock keeps copies taken on
                // other threads from seeing it empty or half filled.
                synchronized (this.servers) {
                    this.servers.clear();
                    this.servers.addAll(servers);
                    saveServers(servers);
                }
            }
        } catch (JSONException e) {
            logger.error(tag, "Failed to parse bdnc response. Will not refresh servers");
        }

        // Also reached after a parse failure, so a malformed response waits out the current
        // interval before the next try.
        saveLastRefreshTime(System.currentTimeMillis());
    }

    public CloudResponse send(@NonNull PathEntry dataType, RequestPayload payload)
            throws InternetConnectionException {
        // Payloads sent through send are always gzipped; query sends no body and no compression.
        boolean shouldCompress = true;
        return sendWithFallback(dataType, payload, shouldCompress);
    }

    /**
     * Send/query data to current server and if that fails will go through retry count.
     * Retrieves and loads a list of new local backup servers sent from bdnc endpoint
     *
     * @throws InternetConnectionException
     */
    public CloudResponse sendWithFallback(
            @NonNull PathEntry dataType,
            RequestPayload payload,
            boolean shouldCompress) throws InternetConnectionException {
        List<String> tryAgainServers;
        if (backupServersEnabled) {
            // May make its own network call and throw InternetConnectionException before anything
            // is sent.
            refreshServers();
            tryAgainServers = new ArrayList<>(servers);
            // Shuffling spreads load over the backups; only the first two after the main server
            // are ever tried.
            Collections.shuffle(tryAgainServers);
        } else {
            tryAgainServers = new ArrayList<>();
        }
        // The main server always comes first, so with backups disabled only it is tried, twice.
        tryAgainServers.add(0, serverUrl);

        // Starts as a failure so the loop sends at least once.
        ParsedResponse result = new ParsedResponse(477, null /* body */);
        int retryAttempt = 0;

        // at most 3 servers, 2 attempts each
        for (String server : tryAgainServers.subList(0,
                Math.min(3, tryAgainServers.size()))) {
            for (int retry = 0; retry < 2;
                 retry++) {
                if (!result.isSuccess()) {
                    // retryAttempt counts across servers: the up to six calls carry 0 to 5, and
                    // only those after the first send an x-scan-retry header.
                    result = sendOnce(server, dataType, payload, shouldCompress, retryAttempt++);
                } else {
                    break;
                }
            }
            if (result.isSuccess()) {
                break;
            }
        }
        // Only a 2xx result yields a body; when every attempt fails, including with 408 or 404,
        // the result is null.
        return result.isSuccess() ? result.getErrorDetail() : null;
    }

    /**
     * Sends a single request to the given server; a timeout maps to 408,
     * an unknown host to 404 and any other I/O failure to 477
     *
     * @throws InternetConnectionException when there is no internet connection
     */
    @NonNull
    public final ParsedResponse sendOnce(
            @NonNull String server,
            @NonNull PathEntry where,
            RequestPayload payload,
            boolean shouldCompress,
            int retryAttempt) throws InternetConnectionException {
        Response response = null;
        ParsedResponse result;

        String clientId;
        try {
            clientId = getClientId();
        } catch (NullPointerException e) {
            // No request is sent without a client id; 400 fails isSuccess, so a fallback loop
            // repeats this on each attempt.
            result = new ParsedResponse(400, null /* body */);
            return result;
        }

        boolean isInternetOn = true;
        try {
            isInternetOn = BDUtils.isInternetOn(context);
        } catch (NullPointerException e) {
            // A NullPointerException from the connectivity check counts as online, so the request
            // is still tried.
            isInternetOn = true;
        }
        if (!isInternetOn) {
            // This propagates out of both send loops, so no further server is tried.
            throw new InternetConnectionException();
        }
        HttpUrl url4 = HttpUrl.get(buildUrl(server, where));
        // The client id, UUID and user agent are fetched from BdMelnoRex on each call.
        Request.Builder builder = new Request.Builder()
                .url(url4)
                .header("Content-type", "application/json")
                .header("X-Nimbus-ClientId", clientId)
                .header("X-Nimbus-UUID", BdMelnoRex.getNimbusUUID())
                .header("User-Agent", BdMelnoRex.buildUserAgentHeader());

        if (retryAttempt > 0) {
            builder.header("x-scan-retry", Integer.toString(retryAttempt));
        }
        // A null payload or null body makes this a GET; otherwise it is a POST.
        byte[] data = payload != null ? payload.getBody() : null;

        if (data != null) {
            if (shouldCompress) {
                try {
                    data = gzip(data);
                    // The gzip header is set only after compression succeeds, so on failure the
                    // original bytes go out unlabelled.
                    builder.header("Content-Encoding", "gzip");
                } catch (IOException e) {
                    logger.error(tag, "Failed to compress request data.");
                }
            }

            RequestBody body2 = RequestBody.create(data, MediaType.parse("application/json; charset=utf-8"));
            builder.post(body2);
        } else {
            builder.get();
        }

        Request request = builder.build();

        try {
            response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                logger.error(tag, "Request failed with status code:" + response.code());
            }
            // Non-2xx responses are logged but still wrapped, so isSuccess decides; the result is
            // built before the finally block closes the body.
            result = new ParsedResponse(response);
        } catch (SocketTimeoutException | UnknownHostException e) {
            // Timeouts become 408 and unknown hosts 404; neither is reported as an error.
            result = new ParsedResponse(
                    e instanceof SocketTimeoutException ?
                            408 :
                            404,
                    null /* body */);
        } catch (IOException e) {
            // Other I/O failures are reported through the app context and become 477, which fails
            // isSuccess and lets the loop move on.
            context.reportError(e);
            result = new ParsedResponse(
                    477, null /* body */);
        } finally {
            // Runs on every path, including the caught ones where response is still null.
            closeResponse(response);
        }

        return result;
    }

    /**
     * Skips null responses and bodies; an exception while closing is reported rather than thrown.
     */
    public final void closeResponse(Response response) {
        if (response != null) {
            ResponseBody body = response.body();
            if (body != null) {
                try {
                    body.close();
                } catch (Exception e) {
                    ExceptionReporter.getInstance().handleException(e);
                }
            }
        }
    }

    public CloudResponse query(@NonNull String server, @NonNull PathEntry where)
            throws InternetConnectionException {
        boolean shouldCompress = false;
        // A single GET with no payload, no compression and no retry header; unlike send, it never
        // falls back to backups.
        ParsedResponse result = sendOnce(server, where, null /* payload */, shouldCompress, 0);
        return result.isSuccess() ? result.getErrorDetail() : null;
    }

    public static byte[] gzip(byte[] data) throws IOException {
        // Sized to the input length as a first guess; the stream grows if needed.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(data.length);
        OutputStream gzipped = new GZIPOutputStream(stream);
        gzipped.write(data);
        // Closing the gzip stream writes its trailer, so the bytes must be read only after this.
        gzipped.close();
        byte[] gzip = stream.toByteArray();
        stream.close();
        return gzip;
    }

}
