/*
 * Parses a push notification from two JSON strings. The required app fields must give a
 * notification ID, its params, and the device and app IDs of both target and source; the optional
 * user fields give text, icon and sound. Any missing or empty required value stops parsing and
 * sets invalid, leaving later fields null, so callers check isInvalid before use, and toString
 * serializes the object with JsonHelper.
 */
package app.notifications;

import android.text.TextUtils;

import app.cloud2.JsonHelper;
import app.holder.ValueHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectNotification extends ValueHolder {
    public String notificationId = null;
    public JSONObject notificationParams = null;
    public String targetAppId = null;
    public String targetDeviceId = null;
    public String sourceAppId = null;
    public String sourceDeviceId = null;
    public String text = null;
    public String appFields = null;
    public String userFields = null;
    public String icon = null;
    public boolean sound = false;
    public boolean invalid = false;

    /**
     * The checks run in a fixed order, so a missing connect_source, for example, leaves
     * targetDeviceId and targetAppId set but sourceDeviceId and sourceAppId null.
     */
    public ConnectNotification(String appFields, String userFields) {
        if (TextUtils.isEmpty(appFields)) {
            invalid = true;
            return;
        }

        this.appFields = appFields;
        this.userFields = userFields;

        try {
            JSONObject appJson = new JSONObject(appFields);
            notificationId = appJson.optString("notification_id");
            // optString gives an empty string rather than null for a missing key, so emptiness is
            // the absence check.
            if (notificationId.isEmpty()) {
                invalid = true;
                return;
            }

            notificationParams = appJson.optJSONObject("notification_params");
            if (notificationParams == null) {
                invalid = true;
                return;
            }

            JSONObject targetData = appJson.optJSONObject("connect_target");
            if (targetData == null) {
                invalid = true;
                return;
            }

            targetDeviceId = targetData.optString("device_id");
            if (targetDeviceId.isEmpty()) {
                invalid = true;
                return;
            }

            targetAppId = targetData.optString("app_id");
            if (targetAppId.isEmpty()) {
                invalid = true;
                return;
            }

            JSONObject sourceData = appJson.optJSONObject("connect_source");
            if (sourceData == null) {
                invalid = true;
                return;
            }

            sourceDeviceId = sourceData.optString("device_id");
            if (sourceDeviceId.isEmpty()) {
                invalid = true;
                return;
            }

            sourceAppId = sourceData.optString("app_id");
            if (sourceAppId.isEmpty()) {
                invalid = true;
                return;
            }
        } catch (JSONException e) {
            invalid = true;
            return;
        }

        // User fields are optional: a missing key gives an empty text or icon and false for sound,
        // while malformed JSON leaves all three at their defaults without marking the object
        // invalid.
        try {
            if (!TextUtils.isEmpty(userFields)) {
                JSONObject userJson = new JSONObject(userFields);
                text = userJson.optString("text");
                icon = userJson.optString("icon");
                sound = userJson.optBoolean("sound");
            }
        } catch (JSONException ignored) {
        }
    }

    public boolean isInvalid() {
        return invalid;
    }

    @Override
    public String toString() {
        return JsonHelper.toJson(this);
    }
}
