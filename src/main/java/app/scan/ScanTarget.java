/*
 * Event built from a ReviewRecord, whose language, app label and developer fields become label,
 * group and item. Group and item form the cache key "group/item" that ScanCache uses to pick a
 * bucket. After a scan, applyResult2 hands the result to the base class and records its score and
 * package name.
 */
package app.scan;

import androidx.annotation.NonNull;

import org.json.JSONException;

import java.util.Objects;

import analytics.timed.TimedJsonEvent;
import app.context.AppContext;
import app.reviewdetect.ReviewRecord;

public class ScanTarget extends TimedJsonEvent {
    @NonNull
    private final String label;
    @NonNull
    private final String group;
    @NonNull
    private final String item;
    @NonNull
    private final String cacheKey;

    /**
     * Stays -1 until applyResult2 stores a score.
     */
    private double result = -1;
    private String packageName;

    public ScanTarget(@NonNull AppContext context, @NonNull ReviewRecord record) throws JSONException {
        super(record.getTimestamp(), record.getRealTime(), record.toJson());
        label = record.getLanguage();
        group = record.getAppLabel();
        item = record.getDev();
        // For example, group "Notes" and item "dev1" give "Notes/dev1".
        cacheKey = group + "/" + item;
    }

    @NonNull
    public static ScanTarget create(@NonNull AppContext context_, @NonNull ReviewRecord record) throws JSONException {
        return new ScanTarget(context_, record);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScanTarget that = (ScanTarget) o;
        // Equal targets always share a cache key, so hashing on the key alone agrees with this
        // method.
        return cacheKey.equals(that.cacheKey) &&
                result == that.result &&
                isAcknowledged() == that.isAcknowledged();
    }

    @NonNull
    public String getItem() {
        return item;
    }

    @NonNull
    public String getGroup() {
        return group;
    }

    @Override
    public int hashCode() {
        return Objects.hash(cacheKey);
    }

    @NonNull
    public String getCacheKey() {
        return cacheKey;
    }

    @NonNull
    public String getLabel() {
        return label;
    }

    public void applyResult2(@NonNull ScanResult2 result) {
        // The base class receives the result before the score and package name are copied.
        super.handleResult(result);
        this.result = result.getResult();
        packageName = result.getPackageName();
    }
}
