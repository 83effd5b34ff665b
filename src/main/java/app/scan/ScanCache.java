/*
 * Keeps scan results in the preferences file "gplay_scan_cache". Each bucket name is a key holding
 * a string set, and each element of that set is a JSON object with an int "hash" and the
 * serialized result. When the single instance is first built, it reloads every stored set into
 * in-memory buckets. After that, ResultCache routes each ScanTarget to a bucket by its cache key,
 * and Bucket.persist rewrites that bucket's set whenever a result is stored.
 */
package app.scan;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import resultcache.ResultBucket;
import resultcache.ResultCache;

public class ScanCache extends ResultCache<ScanResult2, ScanTarget, ScanCache.Bucket> {
    private static final ExceptionReporter logger = ExceptionReporter.getInstance();
    private static final LmbLogger configProvider = LmbLogger.getInstance();
    private static final String logTag = configProvider.getTag(ScanCache.class);
    private static ScanCache instance = null;

    private ScanCache(@NonNull AppContext context) {
        super(context, "gplay_scan_cache");
        loadEntries();
    }

    private static ExceptionReporter getLogger() {
        return logger;
    }

    /**
     * Synchronized so that concurrent first calls build only one cache; later calls ignore their
     * context argument and return the first instance.
     */
    @NonNull
    public static synchronized ScanCache getInstance(@NonNull AppContext context_) {
        if (null == instance) {
            instance = new ScanCache(context_);
        }
        return instance;
    }

    @NonNull
    @Override
    public Bucket createBucket(@NonNull String name) {
        return obtainBucket(name, new Bucket(name, getPreferences()));
    }

    @NonNull
    @Override
    public Bucket bucketFor(@NonNull ScanTarget event) {
        // Targets with the same "group/item" key share one bucket, whatever else differs between
        // them.
        return getBucket(event.getCacheKey());
    }

    public void loadEntries() {
        // Each preference key is taken as a bucket name, and values are read back through
        // getStringSet, matching how persist writes them.
        Map<String, ?> groups = getPreferences().getAll();

        if (null == groups) {
            return;
        }

        Set<String> entryGroups = groups.keySet();

        for (String group : entryGroups) {
            // Copied because the set returned by getStringSet must not be modified.
            HashSet<String> data = new HashSet<>(getPreferences().getStringSet(group, new HashSet<String>()));
            // Empty sets are skipped, so no bucket is created for them.
            if (0 == data.size()) {
                continue;
            }
            Bucket bucket = createBucket(group);

            for (String entry : data) {
                try {
                    JSONObject json = new JSONObject(entry);
                    // optInt gives 0 when "hash" is absent, so such an entry is loaded under hash
                    // 0.
                    int hash = json.optInt("hash");
                    ScanResult2 scanResult = ScanResult2.fromJson(json.getJSONObject("result"));
                    bucket.put(hash, scanResult);
                } catch (JSONException e) {
                    // A malformed entry is reported and skipped, and the remaining entries of the
                    // bucket still load.
                    logger.handleException(e);
                }
            }
        }
    }

    /**
     * Each Bucket owns the string set stored under its own key, which is the bucket name and is
     * distinct from the int hash passed to persist.
     */
    protected static final class Bucket extends ResultBucket<ScanResult2> {
        @NonNull
        private final String key;

        private Bucket(@NonNull String key_, @NonNull SharedPreferences data) {
            super(data);
            key = Objects.requireNonNull(key_);
        }

        @Override
        public void persist(int key, @NonNull ScanResult2 refreshed) {
            // Copied before editing because the stored set must not be changed in place; a missing
            // key starts from an empty set.
            HashSet<String> events = new HashSet<>(getSharedPreferences().getStringSet(this.key, new HashSet<String>()));
            JSONObject entry = new JSONObject();
            try {
                entry.put("hash", key);
                entry.put("result", refreshed.toJson());
            } catch (JSONException e) {
                getLogger().handleException(e);
                // Nothing is written when the new entry cannot be built, so the stored set keeps
                // its old contents.
                return;
            }
            // A stored entry with the same hash is removed, so the new entry replaces it.
            Iterator<String> stored = events.iterator();
            while (stored.hasNext()) {
                try {
                    if (new JSONObject(stored.next()).optInt("hash") == key) {
                        stored.remove();
                    }
                } catch (JSONException e) {
                    // A stored element that cannot be parsed is reported and left in the set.
                    getLogger().handleException(e);
                }
            }
            events.add(entry.toString());
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background without reporting failure.
            getSharedPreferences().edit().putStringSet(this.key, events).apply();
        }
    }
}
