/*
 * Builds an events report on top of the base report fields, adding the EVENTS command id under
 * "s", a version under "v" and each stored entry's JSON under "e".
 */
package app.stats;

import androidx.annotation.NonNull;

import app.cloud3.CommandType;
import app.errors.ExceptionReporter;
import app.reporting.BaseReport;
import storage.StoredEntry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsReport extends BaseReport {
    public final @NonNull ArrayList<StoredEntry> events;

    public EventsReport(@NonNull ArrayList<StoredEntry> events) {
        this.events = events;
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject data = super.toJson();
        JSONArray arr = new JSONArray();

        for (StoredEntry entry : events) {
            arr.put(entry.json);
        }

        // A put failure is reported, and the partly filled object is still returned.
        try {
            data.put("s", CommandType.EVENTS.getId());
            // The version comes from the first entry only, so the list must not be empty; get(0)
            // throws IndexOutOfBoundsException on an empty one.
            data.put("v", events.get(0).version);
            data.put("e", arr);
        } catch (JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }

        return data;
    }
}
