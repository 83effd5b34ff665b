/*
 * A JSONObject that also carries a start and end time and an acknowledged flag; the constructor
 * copies the source by reparsing its string form. The flag starts false and is set from a
 * TimedResult through handleResult, which delegates to the overridable applyResult.
 */
package analytics.timed;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.results.TimedResult;

public abstract class TimedJsonEvent extends JSONObject {
    public final long endTime;
    public final long startTime;
    public boolean acknowledged;

    public TimedJsonEvent(long startTime, long endTime, @NonNull JSONObject source) throws JSONException {
        super(source.toString());
        this.acknowledged = false;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public boolean isAcknowledged() {
        return this.acknowledged;
    }

    public void handleResult(@NonNull TimedResult timedResult) {
        applyResult(timedResult);
    }

    public void applyResult(@NonNull TimedResult timedResult) {
        this.acknowledged = timedResult.isAcknowledged();
    }
}
