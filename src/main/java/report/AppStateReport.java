/*
 * Builds a report entry for one app's accessibility data by adding the data under key "e" and,
 * under "exc", whether its package name is on the whitelist to the base report JSON. The whitelist
 * check runs once in the constructor, so later whitelist changes leave an existing report as it
 * is.
 */
package report;

import androidx.annotation.NonNull;

import accessibility.AccessibilityData;
import app.whitelist.Whitelist;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.reporting.BaseReport;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStateReport extends BaseReport {

    public final AccessibilityData app;
    public final boolean excluded;

    public AppStateReport(@NonNull AppContext app, @NonNull AccessibilityData data) {

        this(data, Whitelist.getInstance(app));
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("e", app);
            json.put("exc", excluded);
        } catch (JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }
        return json;
    }

    public AppStateReport(@NonNull AccessibilityData data, @NonNull Whitelist whitelist) {

        this.app = data;
        this.excluded = whitelist.isWhitelisted(data.getPackageName());
    }
}
