/*
 * Captures device statistics for a report: the vending version code, accessibility monitor status,
 * screen width, height and density, plus hit data supplied by the caller. The short constructor
 * pulls VendingInfo, AccessibilityMonitor and ExceptionReporter from their singletons. The full
 * constructor stores everything in final fields, and toJson writes them over the BaseEvent JSON.
 */
package analytics.events;

import android.util.Pair;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import accessibility2.AccessibilityMonitor;
import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.license.VendingInfo;

public class DeviceStatsEvent extends BaseEvent {
    public final int gpv;
    public final boolean accuracy;
    public final int width;
    public final int height;
    public final int density;
    public final JSONArray hits;
    public final long compHits;
    public final long devHits;
    public final long labHits;
    public final ExceptionReporter logger;

    public DeviceStatsEvent(@NonNull AppContext context, @NonNull JSONArray hits, long compHits, long devHits, long labHits) {
        this(context, hits, compHits, devHits, labHits,
                VendingInfo.getInstance(context),
                AccessibilityMonitor.getInstance(),
                ExceptionReporter.getInstance());
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();

        try {
            json.put("gpv", gpv);
            json.put("acc", accuracy);
            json.put("w", width);
            json.put("h", height);
            json.put("den", density);

            // The hits array is written only when non-empty; the three counters are always
            // written.
            if (hits.length() > 0) {
                json.put("hits", hits);
            }

            json.put("com_h", compHits);
            json.put("dev_h", devHits);
            json.put("lab_h", labHits);
        } catch (JSONException e) {
            // A JSONException skips the remaining puts, and the partly filled object is still
            // returned.
            logger.handleException(e);
        }

        return json;
    }

    public DeviceStatsEvent(
            @NonNull AppContext context,
            @NonNull JSONArray hits,
            long compHits,
            long devHits,
            long labHits,
            @NonNull VendingInfo vendingInfo,
            @NonNull AccessibilityMonitor accessibilityMonitor,
            @NonNull ExceptionReporter logger) {
        // No identifiers are passed to the superclass for this event.
        super(null);

        this.logger = logger;
        this.hits = hits;

        this.compHits = compHits;
        this.devHits = devHits;
        this.labHits = labHits;

        gpv = vendingInfo.getVersionCode();

        accuracy = accessibilityMonitor.isActive();

        Pair<Integer, Integer> screen = context.getScreenSize();
        // Without a screen size, both dimensions are recorded as 0 rather than failing.
        if (screen != null) {
            this.width = screen.first;
            this.height = screen.second;
        } else {
            this.width = 0;
            this.height = 0;
        }

        // Density comes straight from the context, independently of whether a screen size was
        // available.
        density = context.getDensityDpi();
    }

}
