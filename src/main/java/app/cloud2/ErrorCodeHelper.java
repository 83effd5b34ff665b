/*
 * Turns a cloud response's error JSON into one integer error code, using -101 when there is no
 * error object or the chosen code is zero.
 */
package app.cloud2;

import com.bd.android.shared.cloudcom.BdMelnoRexResponse;

import org.json.JSONObject;

public class ErrorCodeHelper {
    // A nested "data.code" takes precedence over the top-level code; -101 when none is set
    public static int resolveErrorCode(BdMelnoRexResponse response) {
        int code;
        JSONObject errorResponse = response.getErrorResponse();
        if (errorResponse == null) {
            return -101;
        }
        int optInt = errorResponse.optInt("code");
        // If "data" exists but has no "code", optInt gives 0 and overwrites any top-level code, so
        // {"code":5,"data":{}} resolves to -101.
        JSONObject optJSONObject = errorResponse.optJSONObject("data");
        if (optJSONObject != null) {
            optInt = optJSONObject.optInt("code");
        }
        if (!(optInt != 0)) {
            return -101;
        }
        code = optInt;
        return code;
    }
}
