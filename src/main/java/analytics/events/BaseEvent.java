/*
 * Base for analytics events built on BaseReport: passes identifiers to the superclass and adds a
 * "cs" flag set to true to its JSON, reporting any JSONException and still returning the object.
 */
package analytics.events;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import app.reporting.BaseReport;
import app.errors.ExceptionReporter;

public abstract class BaseEvent extends BaseReport {
    public BaseEvent(String[] identifiers) {
        super(identifiers);
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("cs", true);
        } catch (JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }
        return json;
    }
}
