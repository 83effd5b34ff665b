package accessibility2;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.core.Environment2;

import vd.ScreenListener;
import vd.ScreenState;
import vd.ScreenStateMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;

/**
 * History of recent foreground packages seen through accessibility events.
 *
 * <p>Entries are pushed as package-change events arrive; events for the current
 * package or for an excluded app are not recorded.
 */
public class PackageHistory {
    /**
     * Events for these system packages never become the current entry.
     */
    private static final Set<String> ignoredPackages =
            Collections.unmodifiableSet(
                    new HashSet<>(
                            Arrays.asList(
                                    "android",
                                    "com.android.systemui",
                                    "com.google.android.permissioncontroller",
                                    "com.samsung.android.sidegesturepad")));
    /**
     * Bound on history, not counting current, so at most 31 entries are held in total.
     */
    private static final int HISTORY_SIZE = 30;
    private static PackageHistory instance;

    private HistoryEntry current = null;
    /**
     * Ordered oldest first; readers use descendingIterator to walk newest first.
     */
    private final LinkedList<HistoryEntry> history = new LinkedList<>();
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Environment2 settings = Environment2.requireInstance();
    /**
     * Depends on settings above being assigned first, since field initializers run in declaration
     * order.
     */
    @NonNull private final String ownPackage = settings.getInputMethodPackage();
    private final ScreenStateListener screenListener = new ScreenStateListener();

    /**
     * Requires AppContext to be initialized. Each instance registers its own screen listener and
     * never removes it.
     */
    public PackageHistory() {
        ScreenStateMonitor screenStateMonitor =
                ScreenStateMonitor.getInstance(AppContext.requireInstance());
        screenStateMonitor.addListener(screenListener);
    }

    /**
     * Returns the singleton package history tracker.
     */
    @NonNull
    public static synchronized PackageHistory getInstance() {
        if (instance == null) {
            instance = new PackageHistory();
        }
        return instance;
    }

    /**
     * Finds the entry that preceded the latest occurrence of {@code packageName}.
     *
     * @param packageName package to search for
     * @return previous entry, or {@code null} if there is none
     * @throws NullPointerException if {@code packageName} is {@code null}
     */
    public HistoryEntry findPreviousEntry(@NonNull String packageName) {
        ArrayList<HistoryEntry> entries = findPreviousEntries(packageName, 1);
        return entries.size() > 0 ? entries.get(0) : null;
    }

    /**
     * Finds up to {@code count} entries that preceded the latest occurrence of
     * {@code packageName}.
     *
     * @param packageName package to search for
     * @param count maximum number of entries to return
     * @return entries ordered newest-to-oldest
     * @throws NullPointerException if {@code packageName} is {@code null}
     */
    @NonNull
    public ArrayList<HistoryEntry> findPreviousEntries(
            @NonNull String packageName, int count) {
        Objects.requireNonNull(packageName);
        ArrayList<HistoryEntry> result = new ArrayList<>();
        lock.readLock().lock();
        try {
            Iterator<HistoryEntry> iterator = history.descendingIterator();
            // When current is the package, collection starts at the newest history entry.
            // Otherwise entries are skipped up to the latest occurrence in history, which is
            // itself not returned.
            boolean foundCurrent = current != null && current.packageName.equals(packageName);
            // A count of 0 or less returns an empty list.
            while (iterator.hasNext() && result.size() < count) {
                HistoryEntry entry = iterator.next();
                if (entry == null) {
                    continue;
                }
                if (!foundCurrent) {
                    if (packageName.equals(entry.packageName)) {
                        foundCurrent = true;
                    }
                } else {
                    result.add(entry);
                }
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the current foreground entry, if known.
     *
     * @return current package entry, or {@code null}
     */
    public HistoryEntry getCurrent() {
        return current;
    }

    /**
     * Returns the current foreground package name.
     *
     * @return package name, or {@code null}
     */
    public String getCurrentPackage() {
        HistoryEntry entry = getCurrent();
        return entry != null ? entry.packageName : null;
    }

    /**
     * Finds the most recent entry for the given {@code packageName}.
     *
     * @param packageName package to search for
     * @return entry, or {@code null} if absent
     * @throws NullPointerException if {@code packageName} is {@code null}
     */
    public HistoryEntry findEntry(@NonNull String packageName) {
        Objects.requireNonNull(packageName);
        lock.readLock().lock();
        try {
            // If the current package is the same as the argument, don't search in the history.
            if (current != null && current.packageName.equals(packageName)) {
                return current;
            }
            else {
                // Find the most recent history entry of the given package.
                Iterator<HistoryEntry> historyIterator = history.descendingIterator();
                while (historyIterator.hasNext()) {
                    HistoryEntry entry = historyIterator.next();
                    if (entry != null && packageName.equals(entry.packageName)) {
                        return entry;
                    }
                }
            }
            return null;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the current entry followed by the most recent history entries.
     *
     * @param limit bound on the number of entries to return
     * @return entries ordered newest-to-oldest
     */
    @NonNull
    public ArrayList<HistoryEntry> getRecent(int limit) {
        ArrayList<HistoryEntry> result = new ArrayList<>();
        lock.readLock().lock();
        try {
            // With no current entry the result is empty, even if history holds entries.
            if (current != null) {
                result.add(current);
                --limit;
                Iterator<HistoryEntry> historyIterator = history.descendingIterator();
                while (historyIterator.hasNext() && result.size() <= limit) {
                    HistoryEntry entry = historyIterator.next();
                    if (entry == null) {
                        continue;
                    }
                    result.add(entry);
                }
            }
        }
        finally {
            lock.readLock().unlock();
        }
        return result;
    }

    /**
     * Serializes a subset of recent package names.
     *
     * @param limit bound on the number of entries to include
     * @return JSON array of package names ordered newest-to-oldest
     */
    @NonNull
    public JSONArray getRecentPackages(int limit) {
        ArrayList<HistoryEntry> entries = getRecent(limit);
        JSONArray ret = new JSONArray();
        for (HistoryEntry entry : entries) {
            ret.put(entry.packageName);
        }
        return ret;
    }

    /**
     * Looks backwards over the recent package trail and returns an older entry
     * for {@code packageName} only when the package appeared within the recent
     * time and small-distance thresholds.
     *
     * @param packageName package to search for
     * @return recent previous entry, or {@code null} if the package was too old
     *     or too far away
     * @throws NullPointerException if {@code packageName} is {@code null}
     */
    public HistoryEntry findRecentEntry(@NonNull String packageName) {
        Objects.requireNonNull(packageName);
        lock.readLock().lock();
        long realTime = SystemClock.elapsedRealtime();
        try {
            int entryCount = 0;
            Iterator<HistoryEntry> historyIterator = history.descendingIterator();
            // The first occurrence (current, or the newest one in history) only arms the search;
            // the entry returned is the next older occurrence.
            boolean foundCurrent = current != null && current.packageName.equals(packageName);
            while (historyIterator.hasNext()) {
                HistoryEntry entry = historyIterator.next();
                if (entry == null) {
                    continue;
                }
                // History is newest first, so once one entry is older than 60 s, every later one
                // is too.
                if (realTime - entry.timestamp > 60 * 1000) {
                    break;
                }
                if (foundCurrent) {
                    ++entryCount;
                }
                // Counting starts after the first occurrence. An older occurrence more than 10
                // entries past it is not returned.
                if (entryCount > 10) {
                    break;
                }
                if (packageName.equals(entry.packageName)) {
                    if (foundCurrent) {
                        return entry;
                    }
                    foundCurrent = true;
                }
            }
        }
        finally {
            lock.readLock().unlock();
        }
        return null;
    }

    private boolean shouldRecord(@NonNull String packageName, int eventType) {
        lock.readLock().lock();
        try {
            // Ignore excluded packages.
            if (isExcluded(packageName)) {
                return false;
            }
            if (current == null) {
                return true;
            }
            // Don't add multiple entries of the same package.
            String currentPackageName = current.packageName;
            // Repeat events of the current package never add an entry, whatever their type.
            if (currentPackageName.equals(packageName)) {
                return false;
            }
            // Regular app changes always generate a new record.
            if (isRecordableEventType(eventType)) {
                return true;
            }
            // Also record a change right after the screen was turned on and unlocked.
            return screenListener.consumeScreenOn();
        }
        finally {
            lock.readLock().unlock();
        }
    }

    private boolean isRecordableEventType(int eventType) {
        return eventType == 32 || eventType == 1 || eventType == 2048;
    }

    /**
     * Clearing current means the next non-excluded package is recorded whatever its event type.
     */
    public void clear() {
        lock.writeLock().lock();
        try {
            current = null;
            history.clear();
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    private boolean isExcluded(@NonNull String packageName) {
        // Excluded are the fixed system packages, the input method package from settings, and
        // packages that settings report as whitelisted.
        return ignoredPackages.contains(packageName) ||
                ownPackage.equals(packageName) || settings.isWhitelisted(packageName);
    }

    private void push(@NonNull String packageName) {
        lock.writeLock().lock();
        try {
            if (current != null) {
                // The outgoing current becomes the newest history entry. Past HISTORY_SIZE, the
                // oldest entry is dropped.
                history.addLast(current);
                if (history.size() > HISTORY_SIZE) {
                    history.removeFirst();
                }
            }
            current = new HistoryEntry(packageName);
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The decision runs under the read lock and the push under the write lock. Returns true only
     * when a new current entry was pushed.
     */
    public boolean tryRecord(@NonNull String packageName, int eventType) {
        if (shouldRecord(packageName, eventType)) {
            push(packageName);
            return true;
        }
        return false;
    }

    /** Immutable package name and the elapsed realtime at which it was recorded. */
    public static final class HistoryEntry {
        @NonNull
        private final String packageName;
        private final long timestamp;

        private HistoryEntry(@NonNull String packageName) {
            this.packageName = packageName;
            // elapsedRealtime is monotonic, so ages stay valid across wall-clock changes.
            this.timestamp = SystemClock.elapsedRealtime();
        }

        /**
         * Returns the recorded package name.
         *
         * @return package name
         */
        @NonNull
        public String getPackageName() {
            return packageName;
        }

        /**
         * Returns the elapsed realtime when this entry was created.
         *
         * @return timestamp in milliseconds
         */
        public long getTimestamp() {
            return timestamp;
        }

        public long getAgeMillis() {
            return SystemClock.elapsedRealtime() - timestamp;
        }
    }

    public static class ScreenStateListener implements ScreenListener {
        private ScreenState lastState;
        private boolean screenJustTurnedOn = false;

      /**
       * Returns true at most once per off-to-unlocked transition.
       */
      boolean consumeScreenOn() {
        boolean ret = screenJustTurnedOn;
        if (ret) {
            screenJustTurnedOn = false;
        }
        return ret;
      }

        @Override
        public void onScreenStateChanged(@NonNull ScreenState screenState) {
            // Any other transition clears a pending flag that was not yet consumed.
            screenJustTurnedOn = lastState == ScreenState.SCREEN_STATE_OFF &&
                    screenState == ScreenState.SCREEN_STATE_ON_AND_UNLOCKED;
            lastState = screenState;
        }
    }
}
