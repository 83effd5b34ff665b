/*
 * Holds the HTTP status and raw body text of one server reply, and parses that text on demand into
 * JSON-RPC parts: the error object, the result object or array, or the whole document. Each getter
 * parses the body again on every call. When the body is not valid JSON, a getter logs the problem
 * and returns null. The three-argument constructor inspects the error object straight away. For
 * credential failures it posts an InvalidCredentials event on the EventBus and tracks an analytics
 * event, so creating an instance has side effects. The error code and message getters return fixed
 * fallback values when the reply lacks them.
 */
package com.bd.android.shared.cloudcom;

import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.eventbus.Events;
import com.bd.android.shared.logging.FileLogging;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import analytics2.AnalyticsEvent;
import events.EventsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response received from one of the BdMelnoRex requests.
 */
public class BdMelnoRexResponse {

    private static final String JKEY_CODE = "code";
    private static final String JKEY_DATA = "data";
    private static final String JKEY_MESSAGE = "message";
    private static final String JKEY_REASON = "reason";
    private static final String JSONException = "JSONException: ";
    private static final String tag = "melnorex";

    /**
     * May hold a negative local code instead of an HTTP status; CloudFileUploader passes one when
     * a request threw an error or its body could not be read.
     */
    private int mHttpResultCode;

    private String mJsonResponse;

    /**
     * Passes 0 as the offline code, which the three-argument constructor uses only in its log
     * text.
     */
    public BdMelnoRexResponse(int httpResultCode, String result) {
        this(0, httpResultCode, result);
    }

    /**
     * Prefers data.code over error.code, and maps a missing error object or a zero result to -101.
     * Example: {"error":{"code":-32000,"data":{"code":32004}}} returns 32004, while
     * {"error":{"code":-32000,"data":{}}} returns -32000.
     */
    public int getErrorCodeFromJsonRPC() {
        int code;
        JSONObject errorJson = getErrorResponse();
        if (errorJson == null) {
            return -101;
        }

        code = errorJson.optInt(JKEY_CODE);
        JSONObject dataJson = errorJson.optJSONObject(JKEY_DATA);

        if (dataJson == null) {
            return code == 0 ? -101 : code;
        } else{
            // The has() check keeps the outer code when data has no code of its own, since optInt
            // would otherwise give 0.
            code = dataJson.has(JKEY_CODE) ? dataJson.optInt(JKEY_CODE) : code;
            return code == 0 ? -101 : code;
        }
    }
    /**
     * Once a data object exists, its message wins and the outer message is no longer used:
     * {"error":{"message":"x","data":{}}} returns "msg_response_null", not "x".
     */
    public String getErrorMessageFromJsonRPC() {
        String message;
        JSONObject errorJson = getErrorResponse();
        if (errorJson == null) {
            return "error_response_null";
        }

        message = errorJson.optString(JKEY_MESSAGE);
        JSONObject dataJson = errorJson.optJSONObject(JKEY_DATA);
        if(dataJson == null) {
            return message.isEmpty() ? "data+msg_response_null" : message;
        } else {
            message = dataJson.optString(JKEY_MESSAGE);
            return message.isEmpty() ? "msg_response_null" : message;
        }
    }
    /**
     * Returns the "error" member as an object, or null when the body is null, is not JSON, or has
     * no "error" key.
     */
    public JSONObject getErrorResponse() {
        JSONObject root = null;

        if (mJsonResponse == null)
            return null;
        try {
            root = new JSONObject(mJsonResponse);
            if (root.has("error") == false)
                return null;

            return root.getJSONObject("error");
        } catch (JSONException error) {
            if (root != null){
                try {
                    return new JSONObject().put("error", root.getString("error"));
                }catch (JSONException internalError){
                    BDUtils.logDebugError(tag, JSONException+Log.getStackTraceString(internalError));
                }
            }
            // Logged when the body was not JSON at all, or when the string fallback above could
            // not be built.
            BDUtils.logDebugError(tag, "JSONException for json: " + mJsonResponse + " error: " + error);
            return null;
        }
    }

    public int getHttpResponseCode() {
        return mHttpResultCode;
    }

    public JSONArray getJSONArrayResponse() {
        if (mJsonResponse == null)
            return null;

        try {
            return new JSONArray(mJsonResponse);
        } catch (JSONException e) {
            BDUtils.logDebugError(tag, JSONException+Log.getStackTraceString(e));
            return null;
        }
    }

    public JSONObject getJsonRpcResponse() {
        if (mJsonResponse == null)
            return null;

        try {
            return new JSONObject(mJsonResponse);
        } catch (JSONException e) {
            BDUtils.logDebugError(tag, JSONException+Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Does not check response for errors
     * @return the plain text response
     */
    public String getPlainTextResponse(){
        return mJsonResponse;
    }

    public JSONArray getResultListResponse() {
        if (mJsonResponse == null)
            return null;

        try {
            JSONObject root = new JSONObject(mJsonResponse);
            // optJSONArray gives null without logging when "result" is missing or is not an array;
            // only unparsable JSON is logged.
            return root.optJSONArray("result");
        } catch (JSONException e) {
            BDUtils.logDebugError(tag, JSONException+Log.getStackTraceString(e));
            return null;
        }
    }

    public JSONObject getResultResponse() {
        if (mJsonResponse == null)
            return null;

        JSONObject root;

        try {
            root = new JSONObject(mJsonResponse);
            // optJSONObject gives null without logging when "result" is missing or is not an
            // object.
            return root.optJSONObject("result");
        } catch (JSONException e) {
            BDUtils.logDebugError(tag, "JSONException for json: " + mJsonResponse + " error: " + e);
            return null;
        }
    }

    public BdMelnoRexResponse(int offlineErrorCode, int httpResultCode, String result) {
        // Both fields must be set before getErrorResponse runs, because it parses mJsonResponse.
        mHttpResultCode = httpResultCode;
        mJsonResponse = result;
        JSONObject root = getErrorResponse();
        Map<String, String> properties = new HashMap<>();

        // If the server returned an error, log the response code for debugging purposes
        if (root != null) {
                FileLogging.logToFile("server error for (" +offlineErrorCode +") with response code=" + httpResultCode + " and response: " + result);
                // The credential codes are read from the error object's own code, not from
                // data.code as getErrorCodeFromJsonRPC prefers.
                int code = root.optInt(JKEY_CODE);
                if (code == 32004) {
                    JSONObject errorData = root.optJSONObject(JKEY_DATA);
                    // Reason is null when data is missing; HashMap accepts the null, so the
                    // analytics event carries a null reason.
                    String reason = errorData != null ? errorData.optString(JKEY_REASON) : null;
                    EventBus.getDefault().post(new Events.InvalidCredentials(reason));
                    properties.put("authentication_type", "nimbus_token_validation");
                    properties.put("authentication_status", "wrong_credentials");
                    properties.put("authentication_fail_reason", reason);
                    BDUtils.logDebugError("EVENTBUS", "BDMelnoRexResponse posted an Invalid Credentials event");
                }
                if (code == -10) {
                    EventBus.getDefault().post(new Events.InvalidCredentials("NO_JWT_ACCESS_TOKEN"));
                    properties.put("authentication_type", "jwt_validation");
                    properties.put("authentication_status", "wrong_credentials");
                    properties.put("authentication_fail_reason", "NO_JWT_ACCESS_TOKEN");
                    BDUtils.logDebugError("EVENTBUS", "BDMelnoRexResponse posted an Invalid Credentials event");
                }
        } else if (httpResultCode == 409) {
            EventBus.getDefault().post(new Events.InvalidCredentials("INVALID_JWT_TOKEN"));
            properties.put("authentication_type", "jwt_validation");
            properties.put("authentication_status", "wrong_credentials");
            properties.put("authentication_fail_reason", "INVALID_JWT_TOKEN");
            BDUtils.logDebugError("EVENTBUS", "BDMelnoRexResponse posted an Invalid Credentials event");
        }
        // Analytics fire only when one of the three credential branches filled the map. For
        // example, the {"error":{"message":...}} body built by CloudFileUploader has code 0 and
        // fires nothing.
        if (!properties.isEmpty()) {
            EventsManager.INSTANCE.trackEvent(new AnalyticsEvent("m_account_authenticated", properties));
        }
    }
}
