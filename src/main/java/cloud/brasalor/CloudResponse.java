/*
 * Holds the outcome of one cloud query and splits a packed reply body into one byte array per
 * request. The main constructor stores the status and sizes and unpacks the body into a fixed
 * number of slots. checkResponses then changes a success status to -109 when any slot is null or
 * empty. Static helpers parse a length-prefixed JSON message from a buffer.
 */
package cloud.brasalor;

import android.util.Log;

import androidx.annotation.Nullable;

import com.bd.android.shared.BDUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudResponse {

    public static final String logTag = CloudClient.class.getSimpleName();

    public int statusCode;
    /**
     * Error text; CloudClient passes null only on success.
     */
    public String message; // null if ok
    /**
     * One slot per request, filled in reply order.
     */
    public byte[][] responses;


    public int bytesSent;
    public int bytesReceived;

    /**
     * Failure-only form: no body and zero byte counts.
     */
    public CloudResponse(int errorCode, int bytesSent, String message) {
        this(errorCode, null, bytesSent, message, 0, 0);
    }

    /**
     * expectedResponseLength is the slot count for unpackResponses; bytesSentLenght and
     * bytesReceivedLenght become bytesSent and bytesReceived.
     */
    public CloudResponse(int statusCode, @Nullable byte[] message, int expectedResponseLength,
                         @Nullable String errorMessage, int bytesSentLenght, int bytesReceivedLenght) {
        this.statusCode = statusCode;
        this.message = errorMessage;
        this.bytesSent = bytesSentLenght;
        this.bytesReceived = bytesReceivedLenght;
        // Unpacking must come first, since checkResponses reads responses.
        responses = unpackResponses(message, expectedResponseLength);
        checkResponses();
    }

    /**
     * Expects a 4-byte type, a 4-byte JSON length and then that many bytes, all little-endian.
     * Returns null when there are fewer than 8 bytes, or when the length is negative or longer
     * than what remains. Bytes after the JSON are ignored.
     */
    public static JSONObject parseMessage(byte[] buffer) {
        byte[] extractedBytes;


        if (buffer.length < 8) {
            BDUtils.logDebugError(logTag, "can't extract anything from this buffer");
            return null;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        int messageType = byteBuffer.getInt();
        BDUtils.logDebugInfo(logTag, "messageType:" + messageType);

        int jsonLen = byteBuffer.getInt();

        BDUtils.logDebugInfo(logTag, "jsonLen:" + jsonLen + ", remaining=" + byteBuffer.remaining());
        if (jsonLen < 0 || byteBuffer.remaining() < jsonLen) {
            BDUtils.logDebugError(logTag, "too few remaining bytes in buffer for extracting anything useful");
            return null;
        }

        extractedBytes = new byte[jsonLen];
        byteBuffer.get(extractedBytes);

        return parseJson(extractedBytes);
    }


    /**
     * Decodes with the platform default charset and returns null if the text is not a JSON object.
     */
    public static JSONObject parseJson(byte[] extractedBytes) {
        JSONObject jsonObject = null;
        try {
            String str = new String(extractedBytes);
            BDUtils.logDebugInfo(logTag, "got JSONResponse:" + str);
            jsonObject = new JSONObject(str);
        } catch (JSONException e) {
            BDUtils.logDebugError(logTag, Log.getStackTraceString(e));
        }
        return jsonObject;
    }

    public final void checkResponses() {
        // Only statuses from 0 to 399 are checked; failures keep their code.
        if (statusCode < 0 || statusCode >= 400) {
            return; // query failed, might not have responses, keep original error
        }

        if (responses == null) {
            BDUtils.logDebugDebug(logTag, "null response ?? should never happen");
            statusCode = -109;
            return;
        }

        // With 3 expected replies and 2 unpacked, slot 2 is null, so the status becomes -109.
        for (int i = 0; i < responses.length; i++) {
            if (responses[i] == null || responses[i].length == 0) {
                BDUtils.logDebugDebug(logTag, "cloud returned null for request " + i + " of " +
                        responses.length);
                statusCode = -109;
                return;
            }
        }
    }

    /**
     * The first int is the total length, including itself; entries follow as a 4-byte length plus
     * data. Example: a total of 17 with one 9-byte entry moves position from 4 to 17 and ends the
     * loop. Unpacking stops early on a truncated length, a length larger than the remaining bytes,
     * or more entries than numResponses; unfilled slots stay null.
     */
    public final byte[][] unpackResponses(byte[] responseBuffer, int numResponses) {
        byte[][] responseBufferArray = new byte[numResponses][];

        if (responseBuffer == null || responseBuffer.length == 0) {
            BDUtils.logDebugDebug(logTag, "empty response");
            return responseBufferArray;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(responseBuffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        if (byteBuffer.remaining() < 4) {
            BDUtils.logDebugDebug(logTag, "response too short");
            return responseBufferArray;
        }
        int position = 0;
        int messageLength = byteBuffer.getInt();
        position += 4;

        int currentIndex = 0;
        while (position < messageLength) {
            if (byteBuffer.remaining() < 4) {
                BDUtils.logDebugDebug(logTag, "truncated response at " + currentIndex);
                break;
            }
            int readLength = byteBuffer.getInt();
            BDUtils.logDebugDebug(logTag, "readLength = " + readLength);
            if (readLength < 0 || readLength > byteBuffer.remaining()) {
                BDUtils.logDebugDebug(logTag, "invalid readLength at " + currentIndex);
                break;
            }
            byte[] data = new byte[readLength];
            byteBuffer.get(data, 0, readLength);

            if (currentIndex < numResponses) {
                responseBufferArray[currentIndex] = data;
            } else {
                BDUtils.logDebugDebug(logTag, "Depasire " + currentIndex);
                break;
            }

            position += 4 + readLength;
            currentIndex++;
        }
        BDUtils.logDebugDebug(logTag, "done unpacking");

        return responseBufferArray;
    }
}
