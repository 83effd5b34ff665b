/*
 * Holds a control code plus the silent flag and ttl_sec handed to BaseConfig, and reads and writes
 * all three under the same JSON keys.
 */
package app.control;

import androidx.annotation.NonNull;

import java.util.Objects;

import app.config.BaseConfig;
import app.errors.ExceptionReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlConfig extends BaseConfig {
    public final int code;
    public ControlConfig(int i, boolean z, int i2) {
        super(z, i2);
        this.code = i;
    }

    @NonNull
    public static ControlConfig fromJson(@NonNull JSONObject jSONObject) {
        // A null argument fails here with NullPointerException before any key is read.
        Objects.requireNonNull(jSONObject);
        // Missing keys fall back to code -1, silent false and ttl_sec 1800, so an empty object {}
        // yields code -1 with 1800 passed as the ttl.
        return new ControlConfig(jSONObject.optInt("code", -1), jSONObject.optBoolean("silent", false), jSONObject.optInt("ttl_sec", 1800));
    }

    public int getCode() {
        return this.code;
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("code", getCode());
            jSONObject.put("silent", isSilent());
            jSONObject.put("ttl_sec", getTtlSec());
        } catch (JSONException e) {
            // On a JSONException the error is reported and the partly filled object is still
            // returned, so the result is never null.
            ExceptionReporter.getInstance().handleException(e);
        }
        return jSONObject;
    }

    @Override // java.lang.Object
    @NonNull
    public String toString() {
        return "";
    }
}
