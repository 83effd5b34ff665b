/*
 * Sends POST requests to a list of cloud servers and wraps each outcome in a BdMelnoRexResponse
 * holding either the HTTP status or a negative error code. dispatch walks the configured servers
 * in order and calls askServer on each until one answers with a success code. askServer checks
 * initialization, connectivity, the JWT setting and the CircuitBreaker before it opens an
 * HttpURLConnection, and reports successes and errors back to the CircuitBreaker per service and
 * JSON-RPC method. setServers must run before dispatch, and the timeout, retry flag, client id and
 * uuid fields shape every request. postWithHeaders is a separate OkHttp path that posts an empty
 * body.
 */
package renrivik;

import android.text.TextUtils;
import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.cloudcom.BdMelnoRex;
import com.bd.android.shared.cloudcom.BdMelnoRexLogger;
import com.bd.android.shared.cloudcom.BdMelnoRexResponse;
import com.bd.android.shared.zendarex.CircuitBreaker;
import com.bd.android.shared.zendarex.IsServiceAliveResponse;
import com.bd.android.shared.logging.FileLogging;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.net.HttpURLConnection;
import javax.net.ssl.SSLHandshakeException;

import kotlin.Pair;

import app.cloud.service.SharedMelnoRex;

import org.apache.http.conn.ConnectTimeoutException;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import settings3.AppSettings;

import api.ApiResponse;

import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Headers;

public class MelnoRexClient {
    public static final String logTag = "b";
    /**
     * Shared by all instances: dispatch takes its current value as the request id and then
     * increments it, so ids count up from 0 and tie the log lines of one request together.
     */
    public static int requestCount = 0;
    /**
     * Stays null until setServers runs, and dispatch iterates it directly. The copy-on-write list
     * lets dispatch iterate a snapshot while setServers replaces the contents.
     */
    public CopyOnWriteArrayList<String> servers = null;
    /**
     * Milliseconds, applied to both the connect timeout and the read timeout of each attempt.
     */
    public int timeout = 30000;
    /**
     * When true, askServer makes 4 attempts per server instead of 1.
     */
    public boolean retryEnabled = false;
    /**
     * Both values are read once, when the client is built; a null value leaves out its header.
     */
    public String clientId = BdMelnoRex.getNimbusClientId();
    public String uuid = MelnoRexConfig.getInstance().getUuid();

    /**
     * Performs one request against one server and turns every network failure into a response with
     * a negative code and a body of the form {"error":...} instead of throwing. The early exits
     * come in this order: an uninitialized CircuitBreaker gives -2, no connectivity gives -102,
     * the JWT setting hands the whole request to SharedMelnoRex, and a blocked service with a
     * stored last response replays that response. Otherwise it loops over the attempts and returns
     * on the first success status whose body can be read.
     */
    public final BdMelnoRexResponse askServer(int requestId, String server, String service, String payload, String contentType) {
        int tries;
        if (!CircuitBreaker.isInitialized()) {
            return new BdMelnoRexResponse(-2, String.format("{\"error\":\"%s\"}", "EvroVioBuilder not initialized!"));
        }
        if (!BDUtils.isInternetOn(MelnoRexConfig.getInstance().getContext())) {
            FileLogging.logToFile("No internet connection in 'ask' method to: " + server + '/' + service);
            BdMelnoRexLogger.logToFileInPrivateZone(6, logTag, "No internet connection in 'ask' method. Service: " + service + ". Payload: " + payload + ". Server: " + server);
            return new BdMelnoRexResponse(-102, String.format("{\"error\":\"%s\"}", "No internet connection"));
        }
        int httpCode = -1;
        String errorResponse = "";
        // With JWT enabled, the CircuitBreaker check, the logging and the retries below are all
        // skipped; the ApiResponse code and body are passed through as they are.
        if (AppSettings.instance.isJwtEnabled()) {
            ApiResponse response = new SharedMelnoRex().requestAsk(requestId, server, service, payload, contentType);
            return new BdMelnoRexResponse(response.getHttpCode(), response.getBody());
        }
        // The method name is keyed together with the service in every CircuitBreaker lookup and
        // event, so it is computed before the alive check.
        String method = extractMethodName(payload);
        if (service != null) {
            IsServiceAliveResponse serviceAlive = CircuitBreaker.getInstance().isServiceAlive(service, method);
            // A blocked service whose stored pair is incomplete (code or body missing) is not
            // refused here; the request goes out as usual.
            if (!serviceAlive.isServiceAlive()) {
                Pair<Integer, String> lastResponse = serviceAlive.getLastResponse();
                if (lastResponse != null && lastResponse.getSecond() != null && lastResponse.getFirst() != null) {
                    String logString = "answer for (" + requestId + "); --blocked by cloud guardian with last response-- :" + lastResponse.getSecond();
                    FileLogging.logToFile(logString);
                    BdMelnoRexLogger.logToFileInPrivateZone(3, logTag, logString);
                    return new BdMelnoRexResponse(lastResponse.getFirst().intValue(), lastResponse.getSecond());
                }
            }
        }
        String url = UrlUtils.joinPath(server, service);
        StringBuilder query = new StringBuilder();
        query.append("making POST request (").append(requestId).append(") to: ").append(url);
        FileLogging.logToFile(query.toString());
        query.append(" \n with payload: ");
        // Only payloads over 4096 characters are cut, and then to their first 1000; a
        // 3000-character payload is logged whole.
        if (payload.length() > 4096) {
            query.append(payload.substring(0, 1000));
            query.append("...");
        } else {
            query.append(payload);
        }
        BdMelnoRexLogger.logToFileInPrivateZone(3, logTag, query.toString());
        // tries is decremented at the top of a loop that runs while tries >= 0, so a start of 3
        // gives 4 attempts and a start of 0 gives exactly one.
        if (this.retryEnabled) {
            tries = 3;
        } else {
            tries = 0;
        }
        while (tries >= 0) {
            tries--;
            // The attempt number is the start value minus the already-decremented tries, so it
            // reads 1 to 4 with retries and 1 without.
            BdMelnoRexLogger.logToFileInPrivateZone(3, logTag, "attempt #" + ((this.retryEnabled ? 3 : 0) - tries) + " for query(" + requestId + ")");
            HttpURLConnection httpURLConnection = openConnection(url);
            // A null connection leaves httpCode as it was (-1 on the first attempt), and the loop
            // moves on to the next attempt.
            if (httpURLConnection == null) {
                errorResponse = "UNKNOWN error while getting HTTP url connection";
            } else {
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                if (this.clientId != null) {
                    httpURLConnection.setRequestProperty("X-Nimbus-ClientId", this.clientId);
                }
                if (this.uuid != null) {
                    httpURLConnection.setRequestProperty("X-Nimbus-UUID", this.uuid);
                }
                httpURLConnection.setRequestProperty("Content-type", contentType);
                String userAgent = UrlUtils.buildUserAgent(MelnoRexConfig.getInstance().getContext());
                if (userAgent != null) {
                    httpURLConnection.setRequestProperty("User-Agent", userAgent);
                }
                httpURLConnection.setConnectTimeout(this.timeout);
                httpURLConnection.setReadTimeout(this.timeout);
                if (BDUtils.isVerboseLoggingEnabled()) {
                    BDUtils.logDebugDebug(logTag, "===========Request Headers============");
                    Map<String, List<String>> headers = httpURLConnection.getRequestProperties();
                    for (String key : headers.keySet()) {
                        List<String> headerVal = headers.get(key);
                        BDUtils.logDebugDebug(logTag, key + " : " + TextUtils.join(",", headerVal));
                    }
                    BDUtils.logDebugDebug(logTag, "======================================");
                }
                try {
                    // The inner catch disconnects before rethrowing, so each mapped failure below
                    // releases the connection. The outer catch clauses must stay in this order:
                    // SSLHandshakeException, SocketTimeoutException, UnknownHostException and
                    // ConnectTimeoutException are all IOException subclasses and would otherwise
                    // be caught by the generic IOException clause.
                    try {
                        OutputStream output = httpURLConnection.getOutputStream();
                        try {
                            output.write(payload.getBytes());
                        } finally {
                            output.close();
                        }
                    } catch (IOException | RuntimeException e) {
                        httpURLConnection.disconnect();
                        throw e;
                    }
                } catch (SSLHandshakeException e) {
                    BdMelnoRexLogger.logToFileInPrivateZone(6, logTag, e.toString());
                    errorResponse = "ssl handshake exception";
                    httpCode = -105;
                    continue;
                } catch (SocketTimeoutException e) {
                    BdMelnoRexLogger.logToFileInPrivateZone(6, logTag, e.toString());
                    errorResponse = "socket timeout";
                    httpCode = -103;
                    continue;
                } catch (CancellationException e) {
                    BdMelnoRexLogger.logToFileInPrivateZone(6, logTag, e.toString());
                    errorResponse = "cancellation exception";
                    httpCode = -111;
                    continue;
                } catch (UnknownHostException e) {
                    BdMelnoRexLogger.logToFileInPrivateZone(6, logTag, e.toString());
                    errorResponse = "unable to resolve host";
                    httpCode = -102;
                    continue;
                } catch (ConnectTimeoutException e) {
                    BdMelnoRexLogger.logToFileInPrivateZone(6, logTag, e.toString());
                    errorResponse = "connection timeout";
                    httpCode = -104;
                    continue;
                } catch (IOException e) {
                    BdMelnoRexLogger.logToFileInPrivateZone(6, logTag, e.toString());
                    errorResponse = "IO exception when writing to server";
                    httpCode = -110;
                    continue;
                } catch (Exception ex) {
                    BdMelnoRexLogger.logToFileInPrivateZone(6, logTag, ex.toString());
                    errorResponse = "unknown exception when writing to server";
                    httpCode = -101;
                    continue;
                }
                // If reading the status fails, httpCode keeps the value from the previous attempt,
                // or -1 on the first.
                try {
                    httpCode = httpURLConnection.getResponseCode();
                } catch (IOException e) {
                    BDUtils.logDebugError(logTag, Log.getStackTraceString(e));
                    errorResponse = "IO exception when getting HTTP response code";
                    continue;
                }
                byte[] buffer = new byte[4096];
                // Only a success status reads the body into memory and can return from the loop;
                // any other status goes to the error branch and then to the next attempt.
                if (SharedUtils.isHttpCodeSuccess(httpCode)) {
                    InputStream input;
                    try {
                        input = new BufferedInputStream(httpURLConnection.getInputStream());
                    } catch (IOException e) {
                        BDUtils.logDebugError(logTag, Log.getStackTraceString(e));
                        httpCode = -1;
                        errorResponse = "IO exception when getting URL input stream";
                        continue;
                    }
                    ByteArrayOutputStream inputStream = new ByteArrayOutputStream();
                    try {
                        while (true) {
                            int count = input.read(buffer, 0, 4096);
                            if (count == -1) {
                                break;
                            }
                            inputStream.write(buffer, 0, count);
                        }
                        input.close();
                        inputStream.close();
                        // The body is fully buffered before the disconnect and is decoded as UTF-8
                        // afterwards.
                        httpURLConnection.disconnect();
                        String responseBody = new String(inputStream.toByteArray(), "UTF-8");
                        String answerLog = "server answer for (" + requestId + "): " + responseBody;
                        BdMelnoRexLogger.logToFileInPrivateZone(3, logTag, answerLog);
                        BdMelnoRexResponse cloudResponse = new BdMelnoRexResponse(httpCode, responseBody);
                        // A success status can still carry an error in its body, and
                        // BdMelnoRexResponse decides whether it does. Such answers are still
                        // returned to the caller, but they are counted as errors together with
                        // their JSON-RPC error code.
                        if (service != null) {
                            if (cloudResponse.getErrorResponse() == null) {
                                CircuitBreaker.getInstance().addSuccessEvent(service, method, DateTime.now().getMillis());
                            } else {
                                CircuitBreaker.getInstance().addErrorEvent(service, method, DateTime.now().getMillis(), responseBody, cloudResponse.getErrorCodeFromJsonRPC(), null);
                            }
                        }
                        return cloudResponse;
                    } catch (IOException e) {
                        try {
                            input.close();
                        } catch (IOException ignored) {
                        }
                        httpURLConnection.disconnect();
                        httpCode = -1;
                        errorResponse = "IO exception while reading server response";
                    }
                } else {
                    // Read at most about 1 KB of the error body
                    int read = 0;
                    try {
                        InputStream input = new BufferedInputStream(httpURLConnection.getErrorStream());
                        ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
                        while (true) {
                            int count = input.read(buffer, 0, 4096);
                            // The limit is checked at the top of each pass, so the kept text stops
                            // at the first chunk that brings the total to 1024 or more; a single
                            // 4096-byte read can therefore keep up to 4096 bytes.
                            if (count == -1 || read >= 1024) {
                                break;
                            }
                            read += count;
                            errorStream.write(buffer, 0, count);
                        }
                        input.close();
                        errorStream.close();
                        // For a non-success status httpCode keeps that status, so after the last
                        // attempt the returned code is the last HTTP status and the error text is
                        // its trimmed body.
                        errorResponse = new String(errorStream.toByteArray(), "UTF-8").trim();
                    } catch (IOException e) {
                        errorResponse = "error while reading http status line";
                    }
                    FileLogging.logToFile("server error for (" + requestId + "): " + errorResponse);
                }
            }
        }
        // Reached only when every attempt has failed; the code and error text of the last attempt
        // are the ones returned.
        JSONObject errorJson = new JSONObject();
        try {
            errorJson.put("error", errorResponse);
        } catch (JSONException e) {
        }
        // Unknown-host failures (-102) are not reported to the CircuitBreaker, and neither are
        // requests without a service.
        if (!(service == null || httpCode == -102)) {
            CircuitBreaker.getInstance().addErrorEvent(service, method, DateTime.now().getMillis(), errorResponse, null, httpCode);
        }
        return new BdMelnoRexResponse(httpCode, errorJson.toString());
    }

    /**
     * Returns null on a malformed URL or a failed open. Both http and https URLs open (the cloud
     * stand-in is plain http on loopback).
     */
    public final HttpURLConnection openConnection(String upath) {
        URL url = null;
        try {
            url = new URL(upath);
        } catch (MalformedURLException e) {
            BDUtils.logDebugError(logTag, Log.getStackTraceString(e));
        }
        // A malformed URL falls through to the null return, which askServer treats as a failed
        // attempt.
        if (url != null) {
            try {
                return (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                BDUtils.logDebugError(logTag, Log.getStackTraceString(e));
            }
        }
        return null;
    }

    /**
     * Pulls the JSON-RPC method name out of the raw payload with a regex instead of parsing JSON,
     * so it also works on payloads that are not valid JSON. For example,
     * {"id":1,"method":"get_status","params":{}} gives get_status. A null or empty payload, one
     * without a matching "method" key, or a name containing other characters such as a dot gives
     * an empty string.
     */
    public final String extractMethodName(String payload) {
        if (TextUtils.isEmpty(payload)) {
            return "";
        }
        Matcher matcher = Pattern.compile("\"method\"\\s*:\\s*\"([a-zA-Z0-9-_]*)\".*").matcher(payload);
        if (matcher.find() && matcher.groupCount() > 0) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * Shorthand for dispatch with a JSON content type.
     */
    public BdMelnoRexResponse requestJson(String service, String payload) {
        return dispatch(service, payload, "application/json");
    }

    /**
     * Tries each configured server in list order and stops at the first success code; if all of
     * them fail, the last server's response is returned. With an empty server list no request is
     * made, the null response is reported through BdMelnoRex.report, and null is returned.
     */
    public BdMelnoRexResponse dispatch(String service, String payload, String contentType) {
        int requestId = requestCount;
        requestCount++;
        BdMelnoRexResponse response = null;
        BDUtils.logDebugDebug("DISPATCH", "Request in BdMelnoRexWrapper...");
        BDUtils.logDebugDebug("DISPATCH", " Dispatched request, mServers = " + this.servers);
        Iterator<String> it = this.servers.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            String server = it.next();
            BDUtils.logDebugDebug("DISPATCH", " Making request on " + server + " ...");
            response = askServer(requestId, server, service, payload, contentType);
            if (SharedUtils.isHttpCodeSuccess(response.getHttpResponseCode())) {
                break;
            }
        }
        if (response == null) {
            BdMelnoRex.report(new NullPointerException("Service : " + service + ", request response is null"));
        }
        return response;
    }

    public void setTimeout(long timeoutMillis) {
        // The cast drops the high bits of values above Integer.MAX_VALUE, so only millisecond
        // values within int range behave as given.
        this.timeout = (int) timeoutMillis;
    }

    public void setServers(List<String> serverList) {
        // After the first call the existing list object is cleared and reused rather than
        // replaced, so the servers reference stays the same.
        if (this.servers == null) {
            this.servers = new CopyOnWriteArrayList<>();
        } else {
            this.servers.clear();
        }
        this.servers.addAll(serverList);
    }

    /**
     * Posts an empty body with the given headers through a new OkHttpClient, outside the retry,
     * CircuitBreaker and connectivity logic of askServer. Headers with null values are skipped. If
     * the call throws an IOException, the code stays -109 and the body is empty; otherwise the
     * server's status and body are returned, whatever the status.
     */
    public BdMelnoRexResponse postWithHeaders(String url, Map<String, String> headers) {
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = RequestBody.create(new byte[0]);
        Headers.Builder headersBuilder = new Headers.Builder();
        for (String key : headers.keySet()) {
            String value = headers.get(key);
            if (value != null) {
                headersBuilder.add(key, value);
            }
        }
        Request request = new Request.Builder().url(url).post(requestBody).headers(headersBuilder.build()).build();
        Call call = client.newCall(request);
        BDUtils.logDebugDebug(logTag, "Making post request to " + url + "with headers " + headersBuilder.build());
        int httpCode = -109;
        String body;
        try {
            Response serverResponse = call.execute();
            httpCode = serverResponse.code();
            body = serverResponse.body().string();
        } catch (IOException e) {
            BDUtils.logDebugError(logTag, Log.getStackTraceString(e));
            body = "";
        }
        return new BdMelnoRexResponse(httpCode, body);
    }

    public void setRetryEnabled(boolean enabled) {
        this.retryEnabled = enabled;
    }
}
