/*
 * Builds the JSON body of a scan request. toJson writes the inherited install and session ids
 * under d and v and the UserInfoStore JSON under tm. When permissions were given, it also adds an
 * sdk object whose mp array lists them. getBody serializes that JSON using the platform default
 * charset.
 */
package app.payload;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.support2.TagProvider;

import app.cloud3.RequestPayload;
import app.cloud3.UserInfoStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanPayload extends RequestPayload {
    public final String[] permissions;

    public ScanPayload(@NonNull TagProvider tagProvider) {
        this(tagProvider, null);
    }

    public ScanPayload(@NonNull TagProvider tagProvider, String[] permissions) {
        super(tagProvider);
        this.permissions = permissions;
    }

    @NonNull
    @Override
    public final byte[] getBody() {
        return toJson().toString().getBytes();
    }

    public final void addSdkPermissions(@NonNull JSONObject json) throws JSONException {
        if (this.permissions == null) {
            return;
        }

        JSONObject sdk = json.optJSONObject("sdk");
        if(sdk == null) {
            sdk = new JSONObject();
        }
        // An existing sdk object is reused, so its other keys survive, and only mp is overwritten.
        sdk.put("mp", this.permissionsToJson(this.permissions));
        json.put("sdk", sdk);
    }

    public JSONArray permissionsToJson(String[] permissions) {
        JSONArray result = new JSONArray();
        for(String permission: permissions) {
            // Strips the prefix: "android.permission.CAMERA" becomes "CAMERA", and other strings
            // pass unchanged. A null element throws NullPointerException here.
            if (permission.startsWith("android.permission.")) {
                //android.permission.
                permission = permission.substring(19);
            }
            result.put(permission);
        }
        return result;
    }

    public JSONObject buildTimestamp() {
        return UserInfoStore.getInstance(AppContext.requireInstance()).getJson();
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A JSONException is reported and the partly filled object is still returned, so toJson
        // never returns null.
        try {
            json.put("d", this.installId);
            json.put("v", this.sessionId);
            json.put("tm", buildTimestamp());
            this.addSdkPermissions(json);
        } catch (JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }

        return json;
    }
}
