/*
 * Sends a file as the POST body to a full server URL, using a Retrofit service built on an OkHttp
 * client with 30-second timeouts. An interceptor adds client, UUID and user-agent headers to every
 * request. Each outcome becomes a BdMelnoRexResponse: toResponse wraps a server reply, and
 * errorToResponse maps a thrown error to a negative code with a JSON error body. executeWithRetry
 * runs a call on the calling thread with up to three attempts. The callback path enqueues the call
 * and lets UploadCallback either re-enqueue it on a single server or move on to the next server in
 * a list. getInstance creates a shared instance lazily.
 */
package com.bd.android.shared.cloudcom;

import android.util.Log;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.Callback;

import renrivik.MelnoRexConfig;
import renrivik.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Uploads files to the cloud servers, retrying failed calls and falling back to the next server.
 */

public class CloudFileUploader {
    public static final String logTag = "a";
    public static int retryLimit;

    public IFileUploadService uploadService = null;
    public static CloudFileUploader instance = null;
    /**
     * Shared counter that gives each executeWithRetry run an id for its log lines; it is
     * incremented under the class lock.
     */
    public static int queryCount = 0;

    public CloudFileUploader() {
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();

        long connectionTimeout = 30;

        TimeUnit timeUnit = TimeUnit.SECONDS;

        builder = builder
                .connectTimeout(connectionTimeout, timeUnit)
                .readTimeout(connectionTimeout, timeUnit)
                .writeTimeout(connectionTimeout, timeUnit);
        // Rebuilds each request with extra headers; copying the method and body from the original
        // keeps the POST body intact.
        builder.addInterceptor(chain -> {
                    Request original = chain.request();
                    MelnoRexConfig uuidLoginAccount = MelnoRexConfig.getInstance();
                    Request.Builder builderHttpReq = original.newBuilder();
                    builderHttpReq.addHeader("X-Nimbus-ClientId", BdMelnoRex.getNimbusClientId());
                    builderHttpReq.addHeader("X-Nimbus-UUID", uuidLoginAccount.getUuid());
                    String userAgent = UrlUtils.buildUserAgent(uuidLoginAccount.getContext());
                    if (userAgent != null)
                        builderHttpReq.addHeader("User-Agent", userAgent);
                    if (BDUtils.isVerboseLoggingEnabled()) {
                        // Added only when the caller has not set this header already, so addHeader
                        // does not put in a second value.
                        if (original.header("x-benchmark") == null) {
                            builderHttpReq.addHeader("x-benchmark", "true");
                        }
                    }
                    builderHttpReq.method(original.method(), original.body());
                    return chain.proceed(builderHttpReq.build());
                });

        // Added after the header interceptor, so the log shows the added headers; the HEADERS
        // level keeps file bodies out of the log.
        if (BDUtils.isVerboseLoggingEnabled()) {
            okhttp3.logging.HttpLoggingInterceptor logging = new okhttp3.logging.HttpLoggingInterceptor();
            logging.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.HEADERS);
            builder.addInterceptor(logging);
        }

        // Retrofit requires a base URL ending in a slash; uploadFile passes each absolute server
        // URL through @Url, which replaces this base.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(UrlUtils.ensureTrailingSlash("https://www.service-test.example/")).client(builder.build()).build();
        uploadService = retrofit.create(IFileUploadService.class);
    }

    /**
     * Static forms of the instance methods, which UploadCallback calls with its enclosing
     * uploader.
     */
    public static Call<ResponseBody> createUploadCall(CloudFileUploader uploader, String server, File file, String mediaType) {
        return uploader.buildUploadCall(server, file, mediaType);
    }

    public static com.bd.android.shared.cloudcom.BdMelnoRexResponse buildErrorResponse(CloudFileUploader uploader, Throwable t) {
        return uploader.errorToResponse(t);
    }

    public static BdMelnoRexResponse buildResponse(CloudFileUploader uploader, Response<ResponseBody> response) {
        return uploader.toResponse(response);
    }

    public static int getRetryLimit() {
        return retryLimit;
    }

    public static void setRetryLimit(int limit) {
        retryLimit = limit;
    }

    /**
     * Creates the uploader on the first call and returns that same object afterwards.
     */
    public static CloudFileUploader getInstance() {
        if (instance == null)
            instance = new CloudFileUploader();
        return instance;
    }

    /**
     * Returns the first successful response as soon as it arrives; otherwise returns the result of
     * the last attempt.
     */
    public final BdMelnoRexResponse executeWithRetry(Call<ResponseBody> call, boolean isRetryEnabled) {

        int attemptCount = 0;
        BdMelnoRexResponse errorResponse = null;
        int queryId;
        synchronized (CloudFileUploader.class) {
            queryId = queryCount++;
        }
        // The limit counts attempts, not retries. With retry on, attempts 1, 2 and 3 run, and the
        // loop exits once attemptCount reaches 3. With retry off, the do-while still makes exactly
        // one attempt.
        int limit = isRetryEnabled ? 3 : 0;
        Call<ResponseBody> callClone = call;

        do {
            BdMelnoRexLogger.logToFileInPrivateZone(Log.DEBUG, logTag, "attempt #" + ++attemptCount + " for query(" + queryId + ")");
            try {
                Response<ResponseBody> response = callClone.execute();
                errorResponse = toResponse(response);

                // A non-success HTTP status is kept as the candidate result and retried in the
                // same way as a thrown error.
                if (response.isSuccessful()) {
                    return errorResponse;
                }
            } catch (Exception e) {
                errorResponse = errorToResponse(e);
            }

            if (limit > attemptCount) {
                // A Retrofit Call can run only once, so each new attempt uses a fresh clone of the
                // last call.
                callClone = callClone.clone();
            }

        } while (limit > attemptCount);

        return errorResponse;
    }

    public final void enqueueWithCallback(Call<ResponseBody> call, List<String> servers, int serverIndex,
                                     File file, String mediaType, BdMelnoRex.ResponseCallback responseCallback, boolean isRetryEnabled
                                     ) {
        call.enqueue(new CloudFileUploader.UploadCallback(servers, serverIndex, file, mediaType, responseCallback, isRetryEnabled));
    }

    public final Call<ResponseBody> buildUploadCall(String server, File file, String mediaType) {
        // A null media type falls back to application/octet-stream; the file is read when the call
        // runs, not here.
        RequestBody fileBody = RequestBody.create(MediaType.get(mediaType != null ? mediaType : "application/octet-stream"), file);

        return uploadService.uploadFile(server, fileBody);
    }

    /**
     * Produces {"error":{"message":"..."}} so that the response's getErrorResponse finds an error
     * object; a null throwable gives "UNKNOWN ERROR".
     */
    public final String buildErrorJson(Throwable e) {
        JSONObject jsonObject = new JSONObject();
        JSONObject error = new JSONObject();
        String errorStr = e == null ? "UNKNOWN ERROR" : e.toString();

        try {
            error.put("message", errorStr);
            jsonObject.put("error", error);
        } catch (JSONException internalException) {
            BDUtils.logDebugError(logTag, "JSONException: " + Log.getStackTraceString(internalException));
        }
        return jsonObject.toString();
    }

    /**
     * The negative code goes into the response's HTTP status slot. Order matters:
     * UnknownHostException, SocketTimeoutException and SSLHandshakeException are IOExceptions, so
     * they must be tested before the generic IOException check that yields -101.
     * InvalidParameterException and any other RuntimeException both map to -106, and anything else
     * maps to -101.
     */
    public final com.bd.android.shared.cloudcom.BdMelnoRexResponse errorToResponse(Throwable t) {
        if (t instanceof UnknownHostException) {
            return new com.bd.android.shared.cloudcom.BdMelnoRexResponse(-102, buildErrorJson(t));
        }

        if (t instanceof SocketTimeoutException) {
            return new com.bd.android.shared.cloudcom.BdMelnoRexResponse(-103, buildErrorJson(t));
        }

        if (t instanceof ConnectTimeoutException) {
            return new com.bd.android.shared.cloudcom.BdMelnoRexResponse(-104, buildErrorJson(t));
        }

        if (t instanceof SSLHandshakeException) {
            return new com.bd.android.shared.cloudcom.BdMelnoRexResponse(-105, buildErrorJson(t));
        }

        if (t instanceof IOException) {
            return new com.bd.android.shared.cloudcom.BdMelnoRexResponse(-101, buildErrorJson(t));
        }

        if (t instanceof InvalidParameterException) {
            return new com.bd.android.shared.cloudcom.BdMelnoRexResponse(-106, buildErrorJson(t));
        }

        if (t instanceof RuntimeException) {
            return new com.bd.android.shared.cloudcom.BdMelnoRexResponse(-106, buildErrorJson(t));
        }

        return new com.bd.android.shared.cloudcom.BdMelnoRexResponse(-101, buildErrorJson(t));
    }

    /**
     * A successful reply with a null body becomes an empty string, and a non-success reply wraps
     * its error body text with its status. If either body cannot be read, the result is -107 with
     * the IOException as JSON.
     */
    public final BdMelnoRexResponse toResponse(Response<ResponseBody> response){
        try {
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                return new BdMelnoRexResponse(response.code(), body != null ? body.string() : "");
            }

            return new BdMelnoRexResponse(response.code(), response.errorBody().string());

        } catch (IOException writeError) {
            return new com.bd.android.shared.cloudcom.BdMelnoRexResponse(-107, buildErrorJson(writeError));
        }
    }

    public com.bd.android.shared.cloudcom.BdMelnoRexResponse uploadWithRetry(String server, File file, String contentType, boolean isRetryEnabled) {
        return executeWithRetry(buildUploadCall(server, file, contentType), isRetryEnabled);
    }

    /**
     * Wraps the single server in a list, so UploadCallback runs in same-server retry mode.
     */
    public void uploadWithCallback(String server, File file, String contentType, BdMelnoRex.ResponseCallback responseCallback, boolean isRetryEnabled) {
        List<String> servers = new ArrayList<>();
        servers.add(server);
        uploadToServers(servers, file, contentType, responseCallback, isRetryEnabled);
    }

    /**
     * Without a callback, no upload starts. The server list must be non-empty, because the upload
     * begins at index 0.
     */
    public void uploadToServers(List<String> servers, File file, String contentType, BdMelnoRex.ResponseCallback responseCallback, boolean isRetryEnabled) {
        if(responseCallback == null)
            return;

        enqueueWithCallback(buildUploadCall(servers.get(0), file, contentType), servers, 0, file, contentType, responseCallback, isRetryEnabled);
    }

    /**
     * Tracks one server of the list. In single-server mode this same object is reused across
     * retries; in multi-server mode each next server gets a new instance.
     */
    public class UploadCallback implements Callback<ResponseBody> {

        /**
         * Counts the retries made so far on one server; the next server's callback starts again
         * from 0.
         */
        public int attemptCount;
        public List<String> servers;
        public int serverIndex;
        public com.bd.android.shared.cloudcom.BdMelnoRex.ResponseCallback callback;
        public String contentType;
        public File file;
        public boolean isRetryEnabled;

        public UploadCallback(
                List<String> servers,
                int serverIndex,
                File file,
                String contentType,
                com.bd.android.shared.cloudcom.BdMelnoRex.ResponseCallback callback,
                boolean isRetryEnabled
        ) {
            this.callback = callback;
            this.isRetryEnabled = isRetryEnabled;
            this.attemptCount = 0;
            this.serverIndex = serverIndex;
            this.servers = servers;
            this.file = file;
            this.contentType = contentType;
        }

        @Override
        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable throwable) {

            // Single server with retry on: failures at counts 0, 1 and 2 re-enqueue a clone, and
            // the failure seen at count 3 is delivered, so there are up to four tries in total.
            // With retry off, the first failure is delivered.
            if (servers.size() == 1) {
                if (attemptCount < (isRetryEnabled ? 3 : 0)){
                    Call<ResponseBody> newCall = call.clone();
                    newCall.enqueue(this);
                } else {
                    callback.onResponseCallback(buildErrorResponse(CloudFileUploader.this, throwable));
            }

                attemptCount++;
            } else {
                // With several servers there is no same-server retry and isRetryEnabled plays no
                // part. Each failure moves on to the next index, and only the last server's error
                // reaches the callback.
                if (serverIndex + 1 < servers.size()) {
                    BDUtils.logDebugDebug("DISPATCH", " RetrofitCallback, Dispatch server, trying - " + servers.get(serverIndex + 1));
                    createUploadCall(CloudFileUploader.this, servers.get(serverIndex + 1), file, contentType).enqueue(new UploadCallback(servers, serverIndex + 1, file, contentType, callback, isRetryEnabled));
                } else {
                    callback.onResponseCallback(buildErrorResponse(CloudFileUploader.this, throwable));
                }
            }
        }

        @Override
        public void onResponse(@NonNull Call<ResponseBody> call, Response<ResponseBody> e0Response) {

            // Any successful status ends the chain at once, whatever the server or attempt count.
            if (e0Response.isSuccessful()) {
                callback.onResponseCallback(buildResponse(CloudFileUploader.this, e0Response));
            } else {
                // HTTP error statuses follow the same retry and fall-over rules as thrown
                // failures; the last error reply, wrapped by toResponse, is what gets delivered.
                if (servers.size() == 1) {
                    if (attemptCount < (isRetryEnabled ? 3 : 0)) {
                        Call<ResponseBody> newCall = call.clone();
                        newCall.enqueue(this);
                    } else {
                        callback.onResponseCallback(buildResponse(CloudFileUploader.this, e0Response));
                    }

                    attemptCount++;
                } else {
                    if (serverIndex + 1 < servers.size()) {
                        BDUtils.logDebugDebug("DISPATCH", " RetrofitCallback, Dispatch server, trying - " + servers.get(serverIndex + 1));
                        createUploadCall(CloudFileUploader.this, servers.get(serverIndex + 1), file, contentType).enqueue(new UploadCallback(servers, serverIndex + 1, file, contentType, callback, isRetryEnabled));
                    } else {
                        callback.onResponseCallback(buildResponse(CloudFileUploader.this, e0Response));
                    }
                }
            }
        }
    }


}
