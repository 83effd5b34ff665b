package resultcache;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One named group of cached results, keyed by an event's hash. put only fills memory; persist
 * writes an entry to the backing preferences.
 */
public abstract class ResultBucket<R> {
    @NonNull
    private final SharedPreferences sharedPreferences;
    private final ConcurrentHashMap<Integer, R> results = new ConcurrentHashMap<>();

    protected ResultBucket(@NonNull SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    @NonNull
    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public void put(int key, @NonNull R result) {
        results.put(key, result);
    }

    @Nullable
    public R get(int key) {
        return results.get(key);
    }

    public abstract void persist(int key, @NonNull R result);
}
