/*
 * Builds a usage statistics report under "type" and "stat" on top of the base report fields, or
 * holds an already built payload as it is. The first constructor gathers each usage stat's JSON
 * into "fs", next to runtime, screen-off time and screen-on count. It wraps the result once, at
 * construction. toJson returns that same object on every call.
 */
package app.stats;

import androidx.annotation.NonNull;

import app.errors.ExceptionReporter;
import app.reporting.BaseReport;
import app.usage.UsageStats2;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsReport extends BaseReport {
    public final @NonNull JSONObject payload;

    public StatsReport(@NonNull HashSet<UsageStats2> stats,
                       int type,
                       long protectionRuntimeS,
                       long screenOffTimeS,
                       long screenOnCount) {
        JSONArray appData = new JSONArray();
        for (UsageStats2 stat : stats) {
            try {
                // A stat whose JSON fails is reported and left out, and the others are kept.
                appData.put(stat.toJson());
            } catch (JSONException e) {
                ExceptionReporter.getInstance().handleException(e);
            }
        }

        JSONObject statsJson = new JSONObject();
        try {
            statsJson.put("t", protectionRuntimeS)
                    .put("scr_t", screenOffTimeS)
                    .put("scr_c", screenOnCount)
                    .put("fs", appData);
        } catch (JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }

        // Wrapped once here, so changes a caller makes to the object toJson returns stay in this
        // report.
        payload = wrapWithType(type, statsJson);
    }

    /**
     * This object is returned by toJson unchanged, with no base fields or type wrapper added.
     */
    public StatsReport(@NonNull JSONObject statsPayload) {
        this.payload = statsPayload;
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        return payload;
    }

    @NonNull
    public JSONObject wrapWithType(int reportType, @NonNull JSONObject payload) {
        JSONObject wrapper = super.toJson();

        try {
            wrapper.put("type", reportType);
            wrapper.put("stat", payload);
        } catch (JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }

        return wrapper;
    }
}
