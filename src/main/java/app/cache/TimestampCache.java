/*
 * Keeps, per package name, the elapsedRealtime moment a notification was last recorded, so callers
 * can ask how long ago that package was seen. record stores the time and then sweeps entries older
 * than ten seconds.
 */
package app.cache;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import notification.NotificationInfo;

public class TimestampCache {
    public static TimestampCache instance;
    /**
     * Ten seconds in milliseconds. An entry is dropped only when strictly older: recorded at 5000
     * and swept at 15001 it goes, swept at 15000 it stays.
     */
    private static final long TTL = 1000 * 10;

    public static TimestampCache getInstance() {
        if(instance == null) {
            instance = new TimestampCache();
        }
        return instance;
    }

    public final ConcurrentHashMap<String, Long> timestamps = new ConcurrentHashMap<>();

    public Long getElapsedTime(@NonNull String identity) {
        Objects.requireNonNull(identity);

        Long timestamp = timestamps.get(identity);

        if(timestamp == null) {
            return null;
        }

        // Null means the package was never recorded or its entry was swept. Entries are removed
        // only when removeExpired runs, so a stale value older than TTL can still be returned.
        return SystemClock.elapsedRealtime() - timestamp;
    }

    public final void removeExpired() {
        long now = SystemClock.elapsedRealtime();

        // ConcurrentHashMap's key view allows removal while iterating, and the null check covers a
        // key removed between listing and reading.
        for (String key : timestamps.keySet()) {
            Long timestamp = timestamps.get(key);

            if(timestamp == null) {
                continue;
            }

            long diff = now - timestamp;

            if(diff > TTL) {
                timestamps.remove(key);
            }
        }
    }

    public void record(@NonNull NotificationInfo notificationInfo) {
        Objects.requireNonNull(notificationInfo);

        String identity = notificationInfo.getPackageName();
        
        if(identity == null) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        timestamps.put(identity, now);

        removeExpired();
    }
}
