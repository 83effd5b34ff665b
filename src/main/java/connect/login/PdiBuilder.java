/*
 * Builds a small JSON object holding the app ID, the device ID and, unless JWT mode is on in
 * AppSettings, the user token. getPdi takes the token from the connect store and passes it to
 * buildPdi. buildPdi logs and returns null whenever a required value is missing or building the
 * JSON fails.
 */
package connect.login;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;

import org.json.JSONException;
import org.json.JSONObject;

import settings3.AppSettings;

public class PdiBuilder {

    /**
     * This method will build the PDI json
     * @return JSON Object
     */

    public static JSONObject getPdi(@NonNull String appId) {
        ConnectLoginSettings settings = ConnectLoginSettings.getInstance();
        if (settings == null) {
            BDUtils.logDebugError("BdPdi", "getPdi: ConnectLoginSettings.getInstance() is NULL");
            return null;
        }
        // getStoredToken returns null for a missing or empty token. buildPdi's TextUtils.isEmpty
        // check accepts null, so such a token leads to a null result unless JWT mode is enabled.
        return buildPdi(appId, settings.getStoredToken());
    }

    /**
     * This method will build PDI json with given appId and token
     * @return JSON Object, or null if a required value is missing
     */
    public static JSONObject buildPdi(@NonNull String appId, @NonNull String userToken) {
        if (TextUtils.isEmpty(appId)) {
            BDUtils.logDebugError("BdPdi", "getSpecificPdi: appID is empty");
            return null;
        }

        // With JWT enabled the token is not required, because it is left out of the result below.
        if (TextUtils.isEmpty(userToken) && !AppSettings.instance.isJwtEnabled()) {
            BDUtils.logDebugError("BdPdi", "getSpecificPdi: userToken is empty");
            return null;
        }

        if (ConnectLoginSettings.getInstance() == null) {
            BDUtils.logDebugError("BdPdi", "getSpecificPdi: ConnectLoginSettings.getInstance() is NULL");
            return null;
        }

        // Goes through resolveDeviceId, so if the store has no ID, one is written to it here.
        String deviceID = ConnectHelper.getDeviceId();

        if (TextUtils.isEmpty(deviceID)) {
            BDUtils.logDebugError("BdPdi", "getSpecificPdi: deviceID is empty");
            return null;
        }

        try {
            JSONObject pdiObj = new JSONObject();
            if (!AppSettings.instance.isJwtEnabled()) {
                pdiObj.put("user_token", userToken);
            }
            // Example: with JWT off, appId "a1", token "t" and device ID "D" give user_token "t",
            // device_id "D" and app_id "a1".
            pdiObj.put("device_id", deviceID);
            pdiObj.put("app_id", appId);

            return pdiObj;
        } catch (JSONException e) {
            BDUtils.logDebugError("BdPdi", "JSONException : " + e);
        }

        return null;
    }
}
