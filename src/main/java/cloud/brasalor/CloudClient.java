/*
 * Sends batches of binary requests to cloud servers over HTTP POST and turns each outcome into a
 * CloudResponse. queryCloudWithHeaders packs the requests with CloudPacker and gets a refreshed
 * server list from CloudSettings. It then calls postRequest up to twice per server until one
 * attempt returns status 200. postRequest sets the headers, writes the packed body, reads the
 * reply, and maps each failure to a negative status or to the HTTP error code. The static
 * userAgentOverride is read in this code only by getUserAgent.
 */
package cloud.brasalor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.cloudcom.BdMelnoRex;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

/**
 * handle cloud communication
 */
public class CloudClient {

    public static final String logTag = "a";
    /**
     * Used for both the connect and the read timeout, in milliseconds as HttpURLConnection
     * expects, so a stalled server can hold one attempt for about 30 seconds per phase.
     */
    private static final int    TIMEOUT = 30000;

    /**
     * Set through setUserAgentOverride; when non-null it wins over the value getUserAgent would
     * otherwise return.
     */
    @Nullable public static String userAgentOverride;


    /**
     * Builds "package/version (Android release; model/build id)", e.g. "org.demo/2.1 (Android 13;
     * M1/AB12)". Returns null for a null context, which postRequest treats as no User-Agent
     * header.
     */
    public static String buildUserAgent(Context context) {
        if (context == null) {
            return null;
        }
        String packageName = context.getPackageName();

        // Kept only when the package lookup below throws; the failure is logged and the request
        // still gets a User-Agent.
        String version = "1.0_default_version";
        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            BDUtils.logDebugError(logTag, e.toString());
        }

        String appName = packageName + "/" + version;
        String os = "Android " + Build.VERSION.RELEASE;
        String device = Build.MODEL + "/" + Build.ID;

        return appName + " (" + os + "; " + device + ')';
    }

    /**
     * Returns the override if set, otherwise the string resource read by
     * CloudSettings.getNimbusTarget; postRequest builds its header with buildUserAgent instead.
     */
    public static String getUserAgent(Context context) {
        if (userAgentOverride != null) {
            return userAgentOverride;
        }

        return CloudSettings.getNimbusTarget(context);
    }

    /**
     * The returned string ends with a NUL character, so its bytes carry a terminating zero.
     */
    public static String getProductToken() {
        return "jose/scanner_v3\0";
    }

    /**
     * Same as queryCloudWithHeaders with no extra headers.
     */
    public static CloudResponse queryCloud(Context context, byte[][] toSend, byte[] productCode,
                                           @NonNull String baseServerStr) {
        return  queryCloudWithHeaders(context, toSend, productCode, baseServerStr, null);
    }

    /**
     * Returns the first 200 response, or else the last failure seen. toSend must be non-null. Its
     * element count, not a byte size, is what gets passed on as bytesSent, and CloudResponse uses
     * it as the number of response slots to unpack.
     */
    public static CloudResponse queryCloudWithHeaders(Context context,
                                                byte[][] toSend,
                                                byte[] productCode,
                                                @NonNull String baseServerStr,
                                                List<Pair<String, String>> headers) {
        BDUtils.logDebugDebug(logTag, "queryCloud");

        int bytesSent = toSend.length;

        // Preset failure result, returned only if packing throws.
        CloudResponse cloudResponse = new CloudResponse(-101,
                bytesSent, "Unable to pack binary request");
        byte[] buffer;
        try {
            BDUtils.logDebugDebug(logTag, "packing " + toSend.length + " binary requests");
            buffer = CloudPacker.packMessages(productCode, toSend);
        } catch (IOException e) {
            BDUtils.logDebugError(logTag, "Unable to pack binary request");
            BDUtils.logDebugError(logTag, Log.getStackTraceString(e));
            return cloudResponse;
        }

        List<String> serverList;
        // Starts at -1 so the first attempt counts as 0. postRequest sends x-scan-retry only when
        // this is above 0, so only from the second attempt on, counting across all servers.
        int totalRetries = -1;
        // Refreshes the cached server list when the benchmark interval has passed, before the list
        // is read.
        CloudSettings.refreshConfig(context);
        serverList = CloudSettings.getServerList(context);
        // getServerList never returns an empty list, so get(0) is safe. The raw baseServerStr is
        // compared before normalization; on any mismatch the list becomes just that one server, so
        // no other servers are tried.
        if (!baseServerStr.equals(serverList.get(0))) {
            // replace first server with baseServerStr
            serverList.clear();
            serverList.add(CloudSettings.normalizeServer(context, baseServerStr));
        }
        for (String singleServerStr : serverList) {
            int retry = -1;
            // Runs twice per server: retry goes -1 to 0, then 0 to 1, and the check 1 < 1 ends it.
            // Example: if every attempt on two servers fails, the attempts carry totalRetries 0,
            // 1, 2, 3.
            while (retry < 1) {
                retry++;
                totalRetries++;
                cloudResponse = postRequest(context, singleServerStr, buffer, bytesSent, totalRetries, headers);
                  // Any other code, including HTTP errors, leads to a retry or to the next server.
                  if (cloudResponse.statusCode == 200) {
                    return cloudResponse;
                }
            }
        }

        return cloudResponse;
    }

    /**
     * Performs one POST. Failures caught here become a CloudResponse with a negative code or the
     * HTTP error code. On success the status is 200 and the body is the full reply, whose length
     * must equal Content-Length.
     */
    public static CloudResponse postRequest(Context context,
                                             String singleServerStr,
                                             byte[] buffer,
                                             int bytesSent,
                                             int totalRetries,
                                             List<Pair<String, String>> optionalHeaders) {
        BDUtils.logDebugDebug(logTag, "querying " + singleServerStr + " totalRetries: " + totalRetries);
        // Shared read chunk for both the error body and the normal body.
        byte[] readBuffer = new byte[8192];
        HttpURLConnection httpUrlConnection;

        try {
            URL url = new URL(singleServerStr);
            BDUtils.logDebugDebug(logTag, "opening connection");
            httpUrlConnection = (HttpURLConnection) url.openConnection();
        } catch (MalformedURLException | UnknownHostException malformedURLEx) {
            BDUtils.logDebugError(logTag, Log.getStackTraceString(malformedURLEx));
            return new CloudResponse(-102, bytesSent,
                    "malformed / unknown host cloud URL: " + singleServerStr);
        } catch (SSLHandshakeException sslHandshakeException) {
            BDUtils.logDebugError(logTag, Log.getStackTraceString(sslHandshakeException));
            return new CloudResponse(-105, bytesSent,
                    "SSLHandshakeException when opening connection to " + singleServerStr);
        } catch (IOException ioEx) {
            BDUtils.logDebugError(logTag, Log.getStackTraceString(ioEx));
            return new CloudResponse(-101, bytesSent,
                    "IO exception when opening connection to " + singleServerStr);
        }

        BDUtils.logDebugDebug(logTag, "opened");

        // Declared outside the try so the finally block can close it and the success return after
        // it can read it.
        ByteArrayOutputStream byteArrayOutputStream = null;
        OutputStream serverWrite;
        try {
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setDoInput(true);

            String nimbusClientId = BdMelnoRex.getNimbusClientId();
            if (!TextUtils.isEmpty(nimbusClientId)) {
                httpUrlConnection.setRequestProperty("X-Nimbus-ClientId", nimbusClientId);
            }

            String nimbusUuid = BdMelnoRex.getNimbusUUID();
            if (!TextUtils.isEmpty(nimbusUuid)) {
                httpUrlConnection.setRequestProperty("X-Nimbus-UUID", nimbusUuid);
            }

            String userAgent = buildUserAgent(context);
            if (!TextUtils.isEmpty(userAgent)) {
                httpUrlConnection.setRequestProperty("User-Agent", userAgent);
            }

            httpUrlConnection.setRequestProperty("Content-type", "application/octet-stream");
            // Only retries carry this header; its value is the attempt count across all servers.
            if (totalRetries > 0) {
                BDUtils.logDebugDebug(logTag, "set x-scan-retry = " + totalRetries);
                httpUrlConnection.setRequestProperty("x-scan-retry", Integer.toString(totalRetries));
            }
            // Applied after the fixed headers, and setRequestProperty replaces an existing value,
            // so an entry with the same name overrides Content-type, User-Agent or the others.
            if (optionalHeaders != null) {
                for (Pair<String, String> header : optionalHeaders) {
                    httpUrlConnection.setRequestProperty(header.first, header.second);
                }
            }
            // Declares the exact body size up front so the body is streamed rather than buffered;
            // writing a different number of bytes than buffer.length fails.
            httpUrlConnection.setFixedLengthStreamingMode(buffer.length);
            httpUrlConnection.setConnectTimeout(TIMEOUT);
            httpUrlConnection.setReadTimeout(TIMEOUT);

            BDUtils.logDebugDebug(logTag, "getting output stream");
            serverWrite = httpUrlConnection.getOutputStream();
            BDUtils.logDebugDebug(logTag, "writing to output");
            serverWrite.write(buffer);
            serverWrite.close();
            BDUtils.logDebugDebug(logTag, "serverWrite " + buffer.length + " bytes");

            BDUtils.logDebugDebug(logTag, "getting response");
            // This is -1 when the server sends no Content-Length; unless the status is an error,
            // such replies end in -109 below.
            int totalLength = httpUrlConnection.getContentLength();
            BDUtils.logDebugDebug(logTag, "response content length: " + totalLength);


            // Presized from Content-Length; Math.max covers the -1 case, since a negative capacity
            // throws.
            byteArrayOutputStream = new ByteArrayOutputStream(Math.max(totalLength, 0));
            int responseStatusCode = httpUrlConnection.getResponseCode();
            BDUtils.logDebugDebug(logTag, "Server status code " + responseStatusCode);

            // For an HTTP error, up to roughly 10 KiB of the error body goes into the message, and
            // the HTTP code itself becomes the status.
            if (responseStatusCode >= 400 && responseStatusCode <= 599) {
                int numRead;
                // read some bytes for error logging
                InputStream errorStream = httpUrlConnection.getErrorStream();
                // getErrorStream can return null when there is no body, so an empty stream is read
                // instead.
                InputStream httpInputStream = new BufferedInputStream(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0]));
                int responseBytesLimit = 10 * 1024;
                int responseBytesLength = 0;
                // The limit is checked after each read, so a chunk read once the limit is reached
                // is dropped and the total can pass the limit. With full 8192-byte reads, the
                // totals 0 and 8192 are below 10240, so 16384 bytes are kept before the third read
                // ends the loop.
                while ((numRead = httpInputStream.read(readBuffer, 0, readBuffer.length)) != -1 && responseBytesLength < responseBytesLimit) {
                    responseBytesLength = responseBytesLength + numRead;
                    byteArrayOutputStream.write(readBuffer, 0, numRead);
                }

                httpInputStream.close();
                byteArrayOutputStream.close();

                // The body appears as a list of signed byte values. No response data is passed, so
                // CloudResponse leaves every slot null.
                return new CloudResponse(responseStatusCode, null, bytesSent,
                        "invalid server response(HTTP " + responseStatusCode + ") : " + Arrays.toString(byteArrayOutputStream.toByteArray()), buffer.length, 0);
            }

            BDUtils.logDebugDebug(logTag, "http " + responseStatusCode + ", getting response");
            // Covers both a missing length (-1) and an empty body; any non-error status reaches
            // this point, including 2xx codes other than 200.
            if (totalLength <= 0) {
                return new CloudResponse(-109, null,
                        bytesSent, "response length is " + totalLength, buffer.length, 0);
            }

            int numRead = 0;

            BDUtils.logDebugDebug(logTag, "getting input stream");
            InputStream httpInputStream = new BufferedInputStream(httpUrlConnection.getInputStream());
            BDUtils.logDebugDebug(logTag, "got input stream");
            int totalRead = 0;
            while ((numRead = httpInputStream.read(readBuffer, 0, readBuffer.length)) != -1) {
                byteArrayOutputStream.write(readBuffer, 0, numRead);
                totalRead += numRead;
            }

            httpInputStream.close();
            // A short or long read is rejected, so only a body whose size matches Content-Length
            // is returned.
            if (totalRead != totalLength) {
                BDUtils.logDebugDebug(logTag, "SERVER RESPONSE INCOMPLETE");
                return new CloudResponse(-108, null,
                        bytesSent, "SERVER RESPONSE INCOMPLETE", buffer.length, totalRead);
            }

            BDUtils.logDebugDebug(logTag, "server sent me " + totalLength + " bytes");

        } catch (MalformedURLException | UnknownHostException malformedURLEx) {
            BDUtils.logDebugError(logTag, "MalformedURLException / UnknownHostException: " + malformedURLEx.getMessage());
            BDUtils.logDebugError(logTag, Log.getStackTraceString(malformedURLEx));
            return new CloudResponse(-102, bytesSent,
                    "MalformedURLException/UnknownHostException: " + malformedURLEx.getMessage());
        } catch (SSLHandshakeException sslHandshakeException) {
            BDUtils.logDebugError(logTag, "SSLHandshakeException: " + sslHandshakeException.getMessage());
            BDUtils.logDebugError(logTag, Log.getStackTraceString(sslHandshakeException));
            return new CloudResponse(-105, bytesSent,
                    "SSLHandshakeException: " + sslHandshakeException.getMessage());
        } catch (SocketTimeoutException socketTimeoutException) {
            BDUtils.logDebugError(logTag, "SocketTimeoutException: " + socketTimeoutException.getMessage());
            BDUtils.logDebugError(logTag, Log.getStackTraceString(socketTimeoutException));
            return new CloudResponse(-103, bytesSent,
                    "SocketTimeoutException: " + socketTimeoutException.getMessage());
        } catch (IOException ioEx) {
            BDUtils.logDebugError(logTag, "IOException: " + ioEx.getMessage());
            BDUtils.logDebugError(logTag, Log.getStackTraceString(ioEx));
            return new CloudResponse(-101, bytesSent,
                    "IO error: " + ioEx.getMessage());
        } catch (Exception ex) {
            BDUtils.logDebugError(logTag, "Exception while getting response: "
                    + ex.getMessage());
            BDUtils.logDebugError(logTag, Log.getStackTraceString(ex));
            return new CloudResponse(-101,
                    bytesSent, "Exception while getting response: " + ex.getMessage());
        } finally {
            // Runs on every return path, including the error returns inside the try. Closing a
            // ByteArrayOutputStream has no effect, so toByteArray below still works.
            httpUrlConnection.disconnect();
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException ioEx) {
                    BDUtils.logDebugError(logTag, Log.getStackTraceString(ioEx));
                }
            }
        }

        // Reached only after a complete read; the status is reported as 200 whatever the actual
        // non-error HTTP code was.
        return new CloudResponse(HttpURLConnection.HTTP_OK, byteArrayOutputStream.toByteArray(),
                bytesSent, null, buffer.length, byteArrayOutputStream.size());
    }


    /**
     * Passing null makes getUserAgent fall back to the resource value.
     */
    public static void setUserAgentOverride(@Nullable String userAgent) {
        CloudClient.userAgentOverride = userAgent;
    }
}
