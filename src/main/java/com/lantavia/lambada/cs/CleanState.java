package com.lantavia.lambada.cs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.events2.AppSnapshot;
import app.events2.EventType;
import app.errors.ExceptionReporter;
import app.cache2.CacheManager2;
import app.cache2.CacheUpdateListener;
import app.context.AppContext;
import app.cyvaro.CyvaRoConfig;
import app.core.Environment2;
import app.logging.LmbLogger;
import app.monitor.BaseFeature;
import app.support2.Bootstrap;
import tracker.PackageName;
import tracker.PackageTracker;
import tracker.ScanRecord;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Manages the clean state: the user is in clean state when every active package
 * has a cache entry that does not require a scan (or is ignored).
 * App changes pause the state and schedule a rescan worker that runs once the
 * network is connected.
 */
public class CleanState {
    // singleton setup
    public static boolean forceDisabled;
    /**
     * Created lazily in getInstance, which holds the class lock.
     */
    public static CleanState instance = null;
    public final LmbLogger tagger;
    public final CacheManager2 cache;
    public final CacheListener cacheListener;
    public final CyvaRoConfig config;
    public final Environment2 filter;
    public final SharedPreferences prefs;
    public final WorkManager workManager;
    // logging
    public final ExceptionReporter logger;
    public final String tag;

    // state
    public boolean enabled;
    public boolean inCleanState = false;
    public boolean settled = false;

    // pending scans postponed until the network is connected
    public ConcurrentLinkedQueue<String> pendingPaths = new ConcurrentLinkedQueue<>();

    /**
     * Initializes all members and adds a cache listener.
     *
     * @param appContext The application context.
     */
    public CleanState(@NonNull AppContext appContext) {
        this.logger = ExceptionReporter.getInstance();
        this.tagger = LmbLogger.getInstance();
        this.tag = tagger.getTag(this);
        this.workManager = WorkManager.getInstance(appContext);
        this.cache = CacheManager2.getInstance(appContext);
        this.cacheListener = new CacheListener();
        CacheManager2.addListener(cacheListener);
        this.config = CyvaRoConfig.getInstance(appContext);
        this.prefs = appContext.getPreferences("LMB_CLEAN_STATE");
        this.filter = Environment2.requireInstance();

        // forceDisabled always wins over the config flag.
        if (CleanState.forceDisabled) {
            this.enabled = false;
        } else {
            this.enabled = this.config.isCleanStateEnabled();
        }

        if (this.enabled) {
            start();
        }
    }

    /**
     * Returns the singleton instance.
     *
     * @param appContext The application context.
     * @return The CleanState instance.
     */
    @NonNull
    public synchronized static CleanState getInstance(@NonNull AppContext appContext) {
        if (CleanState.instance == null) {
            CleanState.instance = new CleanState(appContext);
        }

        return CleanState.instance;
    }

    /**
     * Determines if the package type is one of the clean state triggers.
     * Updated system apps and apps installed from the Play Store never match.
     *
     * @param snap The package data.
     * @return True if the package matched the predefined clean state triggers.
     */
    public static boolean isPackageInCleanState(@NonNull AppSnapshot snap) {
        // Looked up on every call because this method is static and has no instance config.
        CyvaRoConfig config = CyvaRoConfig.getInstance(AppContext.requireInstance());
        if (config != null) {
            boolean matchesCleanState = config.getCleanStateTriggers().contains(snap.getType());
            // A matching type is still excluded for updated system apps and Play Store installs.
            if (matchesCleanState && (snap.isUpdatedSystemApp() || snap.isInstalledFromPlayStore())) {
                return false;
            }
            return matchesCleanState;
        }
        return false;
    }

    /**
     * Determines if the security tags set matches any predefined clean state triggers.
     *
     * @param baseFeature The feature monitor descriptor.
     * @return True if the feature matched the predefined clean state triggers.
     */
    public boolean hasOverlappingTags(@NonNull BaseFeature baseFeature) {
        Set<EventType> cleanStateTriggers = config.getCleanStateTriggers();
        Set<EventType> featureTags = baseFeature.getRequiredStates();
        // Without configured triggers nothing overlaps.
        if (cleanStateTriggers != null) {
            return !Collections.disjoint(cleanStateTriggers, featureTags);
        }

        return false;
    }

    /**
     * Returns the time since the user entered clean state.
     *
     * @return The time interval between now and the stored moment the user entered clean state.
     */
    public long getTimeSinceCleanState() {
        // If no time was ever stored, the stored value is 0, so this returns the full current
        // epoch time.
        return System.currentTimeMillis() - getStoredTime();
    }

    /**
     * Disable clean state, calculated only via cache entries' state
     */
    public final void reset() {
        // Same work name that onAppChanged schedules under.
        workManager.cancelUniqueWork("Lambada.CleanState.RescanWorker");
        if (pendingPaths != null) {
            pendingPaths.clear();
        }
        // A null queue stops per-package queueing; the rescan worker then scans every active
        // package and creates a new queue.
        this.pendingPaths = null;
        CacheManager2.removeListener(this.cacheListener);
        this.inCleanState = false;
        this.settled = false;
    }

    /**
     * Enable clean state, calculated only via cache entries' state
     */
    public final void start() {
        // Clears settled first, otherwise refreshState below would return early.
        this.inCleanState = false;
        this.settled = false;
        CacheManager2.addListener(this.cacheListener);
        this.refreshState();
    }

    public final void pauseRescan() {
        if (!this.enabled) {
            return;
        }

        // Leaves clean state and sets settled, so refreshState and non-pausing updates are ignored
        // until the rescan worker clears it.
        this.updateState(false, true);
        this.settled = true;
    }

    /**
     * Called when an app changes: leaves clean state, queues the package for a rescan
     * and schedules the rescan worker to run once the network is connected.
     */
    public void onAppChanged(String packagePath) {
        if (!this.enabled) {
            return;
        }

        // ignore current process app changes
        if (this.filter.isCurrentPackage(packagePath)) {
            return;
        }

        pauseRescan();
        // A null path covers every package: the whole cache is refreshed and the queue is dropped
        // so the worker rescans everything.
        if (packagePath == null) {
            this.cache.refreshAll();
            this.pendingPaths = null;
        } else {
            this.cache.getValidEntry(packagePath);
            if (this.pendingPaths != null) {
                this.pendingPaths.add(packagePath);
            }
        }

        Constraints workManagerConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Rescan delay in milliseconds, taken from the config.
        long delay = this.config.getForcedCleanStateTime();

        OneTimeWorkRequest rescan = new OneTimeWorkRequest.Builder(RescanWorker.class)
                .setConstraints(workManagerConstraints)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build();

        // One fixed work name, shared with reset.
        this.workManager.enqueueUniqueWork("Lambada.CleanState.RescanWorker", ExistingWorkPolicy.REPLACE, rescan);
    }

    /**
     * Returns the cache entry associated with a package, looking it up in the cache.
     *
     * @param packagePath The package to look for in the cache.
     * @param asCloudOnly Passed through to the cache lookup.
     * @return The CacheEntry associated with the package.
     */
    public ScanRecord getCacheEntry(@NonNull String packagePath, boolean asCloudOnly) {
        return this.cache.getEntry(packagePath, asCloudOnly);
    }

    /**
     * Returns the cache entry for a package, refreshing the clean state if needed.
     *
     * @param packagePath The package to look for in the cache.
     * @param asCloudOnly Passed through to the cache lookup.
     * @param rescan      If true, the clean state is refreshed for an entry that is
     *                    neither fresh nor flagged.
     * @return The CacheEntry associated with the package.
     */
    public ScanRecord lookupEntry(@NonNull String packagePath, boolean asCloudOnly, boolean rescan) {
        ScanRecord entry = this.getCacheEntry(packagePath, asCloudOnly);
        // consumeFlag is evaluated before rescan, so the flag is consumed even when rescan is
        // false; it is skipped for missing or fresh entries.
        if (entry != null && !entry.isFresh() && !entry.consumeFlag() && rescan) {
            this.refreshState();
        }

        return entry;
    }

    /* shared prefs */

    public final long getStoredTime() {
        // Defaults to 0 when clean state was never entered.
        return this.prefs.getLong("time_in_clean_state", 0);
    }

    /**
     * Returns the number of entries in cache.
     *
     * @return The number of entries in cache.
     */
    public int getCacheSize() {
        return this.cache.countEntries();
    }

    /**
     * Returns true if the user is in Clean State.
     *
     * @return If the user is in Clean State.
     */
    public boolean isInCleanState() {
        // A disabled manager never reports clean state, whatever the last computed value.
        return this.enabled && this.inCleanState;
    }

    /**
     * Calls lookupEntry and returns true if the entry was found and is clean.
     *
     * @param packagePath The package to look for in the cache.
     * @return If the entry was found and is clean.
     */
    public boolean isCleanEntry(String packagePath) {
        ScanRecord entry = this.lookupEntry(packagePath, true, true);
        return entry != null && entry.isClean();
    }

    /**
     * Recomputes the clean state from the cache entries of all active packages.
     */
    public void refreshState() {
        // While settled after an app change, recomputation waits for the rescan worker.
        if (!this.enabled || this.settled) {
            return;
        }

        if (this.cache == null) {
            this.logger.handleException(new NullPointerException("cache"));
            return;
        }

        PackageTracker packageTracker = PackageTracker.getInstance(AppContext.requireInstance());

        Set<PackageName> active = packageTracker.getActivePackages();
        // With no active packages the state is left unchanged.
        if (active.isEmpty()) {
            return;
        }

        boolean isClean = true;
        for (PackageName trackingRecord : active) {
            ScanRecord entry = this.getCacheEntry(trackingRecord.toString(), false);
            // A present, non-fresh entry counts as clean; a missing or fresh entry breaks clean
            // state unless the package is ignored.
            if (entry != null && !entry.isFresh()) {
                continue;
            }
            if (this.isIgnored(trackingRecord.toString())) {
                continue;
            }

            isClean = false;
            break;
        }

        // Non-pausing update, so it has no effect while settled.
        this.updateState(isClean, false);
    }

    public final void saveTimestamp() {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putLong("time_in_clean_state", System.currentTimeMillis());
        // apply writes asynchronously; the in-memory value is visible at once.
        editor.apply();
    }

    // internal state management

    /**
     * Updates the boolean state of Clean State and settles the queries if needed.
     *
     * @param cleanStateState The new status.
     * @param pauseRescan     True if it should block the future requests.
     */
    public final void updateState(boolean cleanStateState, boolean pauseRescan) {
        // while settled, only a pausing update may change the state
        if (!pauseRescan && this.settled) {
            return;
        }

        // Reaching here with pauseRescan false means settled was already false.
        this.settled = pauseRescan;

        // The timestamp is saved only on entering clean state; staying clean keeps the first entry
        // time.
        if (cleanStateState != this.inCleanState) {
            if (cleanStateState) {
                this.saveTimestamp();
            }
        }

        this.inCleanState = cleanStateState;
    }

    /**
     * Sets a new value for the clean state status.
     *
     * @param enabled If clean state management is enabled.
     */
    public void setEnabled(boolean enabled) {
        boolean setEnabled = enabled;
        // forceDisabled overrides any requested value.
        if (CleanState.forceDisabled) {
            setEnabled = false;
        }

        // No change means start or reset do not run again.
        if (this.enabled == setEnabled) {
            return;
        }
        this.enabled = setEnabled;

        if (setEnabled) {
            this.start();
        } else {
            this.reset();
        }
    }

    /**
     * Determines if a package should be ignored: the current package or one matching the filter.
     *
     * @param path The package reference
     * @return If the process should be ignored
     */
    public final boolean isIgnored(String path) {
        return this.filter.isCurrentPackage(path) || this.filter.matchesFilter(path);
    }

    /**
     * Interface method called when an entry of the CacheManager is updated.
     */
    public void onCacheEntryChanged(@NonNull String path) {
        if (!this.enabled) {
            return;
        }

        if (this.cache == null) {
            this.logger.handleException(new NullPointerException("cache"));
            return;
        }

        // With rescan true this lookup may already have refreshed the state.
        ScanRecord cacheEntry = this.lookupEntry(path, false, true);
        if (cacheEntry == null) {
            this.logger.handleException(new NullPointerException("cache entry"));
            return;
        }

        // A fresh, non-ignored entry leaves clean state at once without a full recompute.
        if (cacheEntry.isFresh() && !this.isIgnored(path)) {
            this.updateState(false, false);
            return;
        }

        // Otherwise an entry can only help, so a recompute is needed only when not already clean.
        if (!this.inCleanState) {
            refreshState();
        }
    }

    public class CacheListener implements CacheUpdateListener {
        @Override
        public void onCacheUpdated(String path) {
            // Inner class, so each listener forwards to the CleanState that created it.
            CleanState.this.onCacheEntryChanged(path);
        }
    }

    /**
     * A simple wrapper for a worker that triggers the cache refresh
     */
    public static class RescanWorker extends Worker {

        public final LmbLogger tagger;

        public final String tag;

        public final AppContext app;

        /**
         * Initialize all the logging objects and the context.
         *
         * @param appContext   The application context.
         * @param workerParams The parameters for the worker.
         */
        public RescanWorker(
                @NonNull Context appContext,
                @NonNull WorkerParameters workerParams) {
            super(appContext, workerParams);
            // The worker may be created before anything else set up the app, so setup runs before
            // the context is required.
            Bootstrap.start(appContext);
            this.tagger = LmbLogger.getInstance();
            this.tag = this.tagger.getTag(this);
            this.app = AppContext.requireInstance();
        }

        /**
         * Schedules scans for the queued packages, or for all active packages when
         * there is no queue, then starts a new queue and recomputes the state.
         *
         * @return Result of the work.
         */
        @NonNull
        @Override
        public Result doWork() {
            CleanState instance = CleanState.getInstance(this.app);
            // Clears the pause set by pauseRescan so refreshState works again.
            instance.settled = false;
            // A queue means only the queued packages are rescanned; a null queue means all active
            // packages.
            if (instance.pendingPaths != null) {
                String work;
                while ((work = instance.pendingPaths.poll()) != null) {
                    instance.cache.scheduleScan(
                            work, true);
                }
            } else {
                PackageTracker packageTracker = PackageTracker.getInstance(this.app);
                Set<PackageName> checkAll = packageTracker.getActivePackages();
                for (PackageName trackingRecord : checkAll) {
                    instance.cache.scheduleScan(trackingRecord.toString(), true);
                }
            }

            // A new queue restores per-package queueing when there was none; an existing queue is
            // kept so paths added meanwhile stay queued.
            if (instance.pendingPaths == null) {
                instance.pendingPaths = new ConcurrentLinkedQueue<>();
            }
            // The pause is over: the state is recomputed now, as a package already rescanned
            // meanwhile (any lookup rescans a paused entry) brings no further cache update.
            instance.refreshState();
            return Result.success();
        }
    }
}
