/*
 * Immutable scan outcome made of a score, a package name, and the silent flag and time-to-live
 * held by BaseConfig. It converts to and from JSON with the keys "result", "pkg", "silent" and
 * "ttl_sec". toJson and fromJson use the same keys, so a result survives the round trip through
 * the cache.
 */
package app.scan;

import androidx.annotation.NonNull;

import app.errors.ExceptionReporter;
import app.config.BaseConfig;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanResult2 extends BaseConfig {
    private final double result;
    private final String packageName;

    public ScanResult2(double result_, @NonNull String packageName_, boolean silent_, int ttl_) {
        super(silent_, ttl_);
        result = result_;
        packageName = packageName_;
    }

    @NonNull
    public static ScanResult2 fromJson(@NonNull JSONObject json) {
        Objects.requireNonNull(json);
        // Missing keys get defaults, so {"result":0.5} yields score 0.5, package "", silent false
        // and a 1800-second TTL, and a missing score becomes -1.
        double result = json.optDouble("result", -1);
        String packageName = json.optString("pkg", "");
        boolean silent = json.optBoolean("silent", false);
        int ttlSecs = json.optInt("ttl_sec", 1800);
        return new ScanResult2(result, packageName, silent, ttlSecs);
    }

    public String getPackageName() {
        return packageName;
    }

    public double getResult() {
        return result;
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("result", result);
            json.put("pkg", packageName);
            json.put("silent", isSilent());
            json.put("ttl_sec", getTtlSec());
        } catch (JSONException e) {
            // On failure the partly filled object is still returned.
            ExceptionReporter.getInstance().handleException(e);
        }
        return json;
    }

    @Override
    @NonNull
    public String toString() {
        return "";
    }
}
