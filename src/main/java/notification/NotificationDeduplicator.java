package notification;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Remembers notification fingerprints for 24 hours so that repeated postings can be recognised.
 */
public class NotificationDeduplicator {

    private static final long ENTRY_TTL           = 86400000L; // 24 hours
    private static final long CLEANUP_INTERVAL    = 300000L;   // 5 minutes

    public static NotificationDeduplicator instance;

    public final Object           lock    = new Object();
    public final Set<Fingerprint> entries = new HashSet<Fingerprint>();

    public long lastCleanup;

    public static synchronized NotificationDeduplicator getInstance() {
        if (instance == null)
            instance = new NotificationDeduplicator();
        return instance;
    }

    public NotificationDeduplicator() {
        lastCleanup = SystemClock.elapsedRealtime();
    }


    /**
     * Runs at most once every 5 minutes. Callers hold lock, because entries is a plain HashSet.
     */
    public final void cleanupExpired() {
        if (this.shouldSkipCleanup())
            return;

        Set<Fingerprint> expired = new HashSet<Fingerprint>();
        for (Fingerprint fp : entries) {
            if (fp.isExpired())
                expired.add(fp);
        }
        entries.removeAll(expired);
        lastCleanup = SystemClock.elapsedRealtime();
    }

    public final boolean shouldSkipCleanup() {
        return SystemClock.elapsedRealtime() - lastCleanup < CLEANUP_INTERVAL;
    }


    public void remove(@NonNull NotificationInfo info) {
        Fingerprint fp = new Fingerprint(info);
        synchronized (lock) {
            entries.remove(fp);
        }
    }

    /**
     * Removing before adding replaces any older equal entry, since add keeps the existing element.
     * Each repeat sighting therefore restarts that entry's 24-hour TTL.
     */
    public boolean isDuplicate(@NonNull NotificationInfo info) {
        synchronized (lock) {
            this.cleanupExpired();
            Fingerprint fp = new Fingerprint(info);
            boolean duplicate = entries.remove(fp);
            entries.add(fp);
            return duplicate;
        }
    }


    public static class Fingerprint {

        public final long createdAt;
        public final int  hash;

        public Fingerprint(@NonNull NotificationInfo info) {
            createdAt = SystemClock.elapsedRealtime();
            hash      = computeHash(info);
        }

        /**
         * Combines package, title, postTime and extracted link keys; message text is not included.
         * Calling getLinkKeySet triggers link collection on the info.
         */
        public final int computeHash(@NonNull NotificationInfo info) {
            int hash = Objects.hash(info.getPackageName(), info.getTitle(), info.postTime);
            int links = 1;

            for (String key : info.getLinkKeySet()) {
                links = 31 * links + (key == null ? 0 : key.hashCode());
            }

            return 31 * hash + links;
        }

        public boolean isExpired() {
            return SystemClock.elapsedRealtime() - createdAt > ENTRY_TTL;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;

            Fingerprint other = (Fingerprint) obj;
            // Fingerprints are equal exactly when their hashes are equal.
            return hash == other.hash;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
