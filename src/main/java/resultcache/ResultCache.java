package resultcache;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;

import app.context.AppContext;

/**
 * Results of events, grouped in named buckets and kept in the preferences file prefsName. An
 * event's entry in its bucket is keyed by the event's hashCode.
 */
public abstract class ResultCache<R, E, B extends ResultBucket<R>> {
    @NonNull
    private final SharedPreferences preferences;
    private final ConcurrentHashMap<String, B> buckets = new ConcurrentHashMap<>();

    protected ResultCache(@NonNull AppContext context, @NonNull String prefsName) {
        preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    @NonNull
    public SharedPreferences getPreferences() {
        return preferences;
    }

    @NonNull
    public abstract B createBucket(@NonNull String name);

    @NonNull
    public abstract B bucketFor(@NonNull E event);

    /**
     * Registers bucket under name unless one is already there, and returns the registered one.
     */
    @NonNull
    protected B obtainBucket(@NonNull String name, @NonNull B bucket) {
        B existing = buckets.putIfAbsent(name, bucket);
        return existing != null ? existing : bucket;
    }

    /**
     * Returns the bucket registered under name, creating it when missing.
     */
    @NonNull
    public B getBucket(@NonNull String name) {
        B bucket = buckets.get(name);
        return bucket != null ? bucket : createBucket(name);
    }

    @Nullable
    public R getResult(@NonNull E event) {
        return bucketFor(event).get(event.hashCode());
    }

    /**
     * Keeps the result in memory and writes it to the preferences.
     */
    public void putResult(@NonNull E event, @NonNull R result) {
        B bucket = bucketFor(event);
        bucket.put(event.hashCode(), result);
        bucket.persist(event.hashCode(), result);
    }
}
