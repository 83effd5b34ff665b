/*
 * Keeps an in-memory map of per-package scan records mirrored to the SQLite store, and drives the
 * scans that fill it. getInstance builds the single manager and starts a background load of
 * persisted rows. getEntry reads the map and, when an entry is missing or needs a rescan, queues
 * runScan on a shared pool. runScan takes a per-package lock, parses the APK, sends a prescan
 * report to the cloud and writes the answer through storeResult, which notifies listeners. Every
 * change to the map and the store happens under the static write lock, so the two stay in step.
 */
package app.cache2;

import com.bd.android.shared.R;
import androidx.annotation.NonNull;

import com.lantavia.antimalware.falx.FalxApkInfo;
import com.lantavia.lambada.scanner.FalxParseNullResultException;
import com.lantavia.lambada.shared.cloudcom.InternetConnectionException;

import app.cloud3.CloudClient;
import app.context.AppContext;
import app.core.Environment2;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import app.rules.BehavioralDetection;
import cloud.CloudTags;
import cloud.ThrottledRequest;
import engine.ScanEngine;
import report.PrescanReport;
import tracker.PackageName;
import tracker.PackageTracker;
import tracker.ScanRecord;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CacheManager2 {
    /**
     * Set once by getInstance and never reset, not even by clearAll.
     */
    public static CacheManager2 instance;
    /**
     * Copy-on-write lets storeResult iterate while listeners are added or removed on other
     * threads; adding the same listener twice keeps one copy.
     */
    public static final CopyOnWriteArraySet<CacheUpdateListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Static, so it is shared by every manager; it guards cacheMap and the store as one unit.
     */
    public static final ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock();

    /**
     * Caps the core count at 8: a 4-core device gets a pool of 8 threads, a 12-core device gets
     * 16.
     */
    public static final int cpuCount = Math.min(Runtime.getRuntime().availableProcessors(), 8);

    /**
     * Core and maximum sizes are equal and the queue is unbounded, so extra scans wait in the
     * queue instead of starting more threads.
     */
    public static final ThreadPoolExecutor scanExecutor = new ThreadPoolExecutor(cpuCount * 2, cpuCount * 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue());
    public final ConcurrentHashMap<String, ScanRecord> cacheMap;

    public final ExceptionReporter exceptionReporter;

    public final LmbLogger logger;

    public final String tag;

    public final CacheStore store;
    public final AppContext hostContext;

    public final ScanEngine scanner;
    /**
     * One lock per package name, created on demand and kept until clearAll, so a scan already
     * running for a package makes later ones skip.
     */
    public final ConcurrentHashMap<String, ReentrantLock> packageLocks = new ConcurrentHashMap<>();

    public final Environment2 settings;

    public CacheManager2(AppContext context) {
        this.cacheMap = new ConcurrentHashMap<>();
        this.exceptionReporter = ExceptionReporter.getInstance();
        this.logger = LmbLogger.getInstance();
        this.tag = this.logger.getTag(this);
        this.hostContext = context;
        this.scanner = ScanEngine.getInstance();
        this.store = new CacheStore(context);
        this.settings = Environment2.requireInstance();
    }

    /**
     * Static accessors let the anonymous threads in refreshAll and loadPersisted reach this
     * instance's members.
     */
    public static ConcurrentHashMap getCacheMap(CacheManager2 cacheManager) {
        return cacheManager.cacheMap;
    }

    public static CacheStore getStore(CacheManager2 cacheManager) {
        return cacheManager.store;
    }

    public static ScanRecord peekEntry(CacheManager2 cacheManager, String str) {
        return cacheManager.findEntry(str);
    }

    public static ScanRecord reloadFor(CacheManager2 cacheManager, ScanRecord scanRecord) {
        return cacheManager.replaceEntry(scanRecord);
    }

    public static ReentrantReadWriteLock getCacheLock() {
        return cacheLock;
    }

    public static void addListener(CacheUpdateListener listener) {
        listeners.add(listener);
    }

    @NonNull
    public static synchronized CacheManager2 getInstance(@NonNull AppContext context) {
        if (instance == null) {
            instance = new CacheManager2(context);
            // Loading runs on its own thread, so the returned manager may still have an empty map
            // until that thread takes the write lock.
            instance.loadPersisted();
        }
        return instance;
    }

    public static void removeListener(CacheUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Times are in whole seconds: scanTime is now divided by 1000, and validityPeriod is a TTL in
     * seconds, e.g. 21600 for six hours.
     */
    public void storeResult(@NonNull String packageName, String verdict, String signature, String[] permissions, int status, long validityPeriod) {
        ScanRecord scanRecord;
        long nowSeconds = System.currentTimeMillis() / 1000;
        cacheLock.writeLock().lock();
        try {
            // The store and the map are updated under one write lock, so readers going through
            // findEntry never see one updated without the other.
            scanRecord = this.store.saveEntry(packageName, verdict, signature, permissions, status, nowSeconds, validityPeriod);
            this.cacheMap.put(packageName, scanRecord);
        } finally {
            cacheLock.writeLock().unlock();
        }
        // Listeners hear only about results whose status is not -1, so the no-connection and
        // undecodable-reply paths in queryCloud stay silent.
        if (status != -1) {
            for (CacheUpdateListener listener : listeners) {
                listener.onCacheUpdated(packageName);
            }
        }
    }

    public ScanRecord getEntry(@NonNull String packageName, boolean triggerScan) {
        ScanRecord entryByName = findEntry(packageName);
        // A scan is queued when the entry is missing and the caller asked for one, or whenever a
        // present entry reports needsRescan, whatever triggerScan says. The recheck flag is true
        // only in the second case, and runScan needs it to rescan an existing entry. The current,
        // possibly stale entry is returned at once, before any scan finishes.
        if ((entryByName == null && triggerScan) || (entryByName != null && entryByName.needsRescan())) {
            scheduleScan(packageName, entryByName != null && entryByName.needsRescan());
        }
        return entryByName;
    }

    public final ScanRecord findEntry(String packageName) {
        // The read lock makes this wait while a write, such as the startup load, is in progress.
        cacheLock.readLock().lock();
        try {
            return this.cacheMap.get(packageName);
        } finally {
            cacheLock.readLock().unlock();
        }
    }

    /**
     * Iterates the concurrent map without the cache lock, so the count may miss writes made during
     * the loop.
     */
    public final int countFresh() {
        int freshCount = 0;
        for (ScanRecord scanRecord : this.cacheMap.values()) {
            if (scanRecord.isFresh()) {
                freshCount++;
            }
        }
        return freshCount;
    }

    public final FalxApkInfo scanPackage(@NonNull String packageName) throws FalxParseNullResultException {
        PackageTracker packageTracker = PackageTracker.getInstance(this.hostContext);
        packageTracker.refresh();
        // The install check applies only when BehavioralDetection requires it; otherwise the path
        // lookup alone decides.
        if (BehavioralDetection.isInstallCheckRequired(this.hostContext) && !packageTracker.isInstalled(new PackageName(packageName))) {
            return null;
        }
        String packagePath = this.settings.getApkPath(packageName);
        if (packagePath == null) {
            return null;
        }
        try {
            return this.scanner.parseApk(packagePath, packageName);
        } catch (Exception e) {
            if (e instanceof FalxParseNullResultException) {
                throw (FalxParseNullResultException) e;
            }
            this.exceptionReporter.handleException(e);
            return null;
        }
    }

    public int countEntries() {
        return countFresh();
    }

    @NonNull
    public final ReentrantLock getPackageLock(@NonNull String packageName) {
        ReentrantLock packageLock;
        // The map is concurrent, but the get-then-put pair still needs this block so that two
        // threads asking for a new package receive the same lock object.
        synchronized (this.packageLocks) {
            packageLock = this.packageLocks.get(packageName);
            if (packageLock == null) {
                packageLock = new ReentrantLock();
                this.packageLocks.put(packageName, packageLock);
            }
        }
        return packageLock;
    }

    /**
     * Rewrites a cached record through replaceEntry and returns the new copy; a null name or a
     * missing entry returns null without touching the store.
     */
    public ScanRecord getValidEntry(String packageName) {
        if (packageName == null) {
            return null;
        }
        ScanRecord cachedRecord = findEntry(packageName);
        if (cachedRecord == null) {
            return null;
        }
        return replaceEntry(cachedRecord);
    }

    public final ScanRecord replaceEntry(ScanRecord existing) {
        ScanRecord recordUpdated;
        cacheLock.writeLock().lock();
        try {
            // Status is forced to -1 and scanTime is kept, so unlike storeResult this does not
            // restart the freshness clock and notifies no listener.
            recordUpdated = this.store.saveEntry(existing.packageName, existing.verdict, existing.signature, existing.permissions, -1, existing.scanTime, existing.validityPeriod);
            this.cacheMap.put(existing.packageName, recordUpdated);
        } finally {
            cacheLock.writeLock().unlock();
        }
        return recordUpdated;
    }

    public void refreshAll() {
        // Walks the key set on a new thread and resets every non-clean entry to status -1. Each
        // entry is re-read under the read lock, so keys removed in the meantime come back null and
        // are skipped.
        new Thread() {
            @Override // java.lang.Thread, java.lang.Runnable
            public void run() {
                for (Object key : CacheManager2.getCacheMap(CacheManager2.this).keySet()) {
                    ScanRecord record = CacheManager2.peekEntry(CacheManager2.this, (String) key);
                    if (record != null && !record.isClean()) {
                        CacheManager2.reloadFor(CacheManager2.this, record);
                    }
                }
            }
        }.start();
    }

    public void loadPersisted() {
        new Thread() {
            @Override // java.lang.Thread, java.lang.Runnable
            public void run() {
                // Holding the write lock for the whole load makes findEntry calls wait until it
                // ends. listEntries has already dropped rows for packages that are not installed.
                CacheManager2.getCacheLock().writeLock().lock();
                try {
                    for (ScanRecord record : CacheManager2.getStore(CacheManager2.this).listEntries()) {
                        // Records that are still fresh get their scan time reset to now and are
                        // rewritten to the store; stale ones enter the map unchanged.
                        if (record.isFresh()) {
                            long nowSeconds = System.currentTimeMillis() / 1000;
                            record = CacheManager2.getStore(CacheManager2.this).saveEntry(record.packageName, record.verdict, record.signature, record.permissions, record.status, nowSeconds, record.validityPeriod);
                        }
                        CacheManager2.getCacheMap(CacheManager2.this).put(record.packageName, record);
                    }
                } finally {
                    CacheManager2.getCacheLock().writeLock().unlock();
                }
            }
        }.start();
    }

    public void removeEntry(@NonNull String packageName) {
        cacheLock.writeLock().lock();
        try {
            this.store.deleteEntry(packageName);
            this.cacheMap.remove(packageName);
        } finally {
            cacheLock.writeLock().unlock();
        }
    }

    public void scheduleScan(@NonNull String packageName, boolean recheckVerdict) {
        // An empty name is reported and nothing is queued; a null name would throw at isEmpty.
        if (packageName.isEmpty()) {
            this.exceptionReporter.handleException(new IllegalArgumentException("empty pkn"));
        } else {
            scanExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    CacheManager2.this.runScan(packageName, recheckVerdict);
                }
            });
        }
    }

    public void runScan(@NonNull String packageName, boolean recheckVerdict) {
        ReentrantLock lock = getPackageLock(packageName);
        // tryLock means a second scan of a package that is already being scanned returns at once,
        // without waiting and without a retry.
        if (lock.tryLock()) {
            ScanRecord existing = findEntry(packageName);
            // Skip clean entries, and any cached entry unless a recheck was requested
            if (existing != null && (existing.isClean() || !recheckVerdict)) {
                // This return comes before the try whose finally releases the lock, so the lock
                // has to be released here.
                lock.unlock();
                return;
            }
            try {
                FalxApkInfo apkInfo = scanPackage(packageName);
                if (apkInfo == null) {
                    // The finally still runs and releases the lock. Nothing is cached for a
                    // package without an APK, so a later getEntry with triggerScan queues it
                    // again.
                    return;
                }
                PrescanReport report = new PrescanReport(packageName, apkInfo, this.scanner);
                queryCloud(report, packageName, apkInfo);
            } catch (FalxParseNullResultException e) {
                e.reportIfGotMd5(this.exceptionReporter);
                // The failure is cached with status -2 and a one-hour TTL (3600 s), with the
                // exception's md5 in the hash column and no signature or list.
                storeResult(e.getApkPackageName(), e.getApkMd5(), null, null, -2, 3600L);
            } catch (JSONException e) {
                // A malformed cloud reply is reported and nothing is stored.
                this.exceptionReporter.handleException(e);
            } finally {
                lock.unlock();
            }
        }
    }

    public final void queryCloud(@NonNull PrescanReport report, @NonNull String packageName, @NonNull FalxApkInfo info) throws JSONException {
        long ttlSeconds;
        int statusCode;
        JSONObject response = null;
        CloudClient nimbus = CloudClient.getInstance(this.hostContext, this.hostContext.getString(R.string.NIMBUS_AM_TARGET), ThrottledRequest.isLoggingEnabled());
        try {
            response = nimbus.send(CloudTags.appTag, report);
        } catch (InternetConnectionException ignored) {
            // With no connection the APK data is still cached, with status -1 and a six-hour TTL
            // (21600 s), and the method ends here.
            storeResult(packageName, info.c, info.e, info.d, -1, 21600L);
            return;
        }
        // A null reply is handled like no connection: status -1 for six hours.
        if (response == null) {
            this.logger.error(this.tag, "Failed to decode cloud json response");
            statusCode = -1;
            ttlSeconds = 21600L;
        } else {
            // getInt throws JSONException when code is missing; runScan catches it and nothing is
            // stored.
            statusCode = response.getInt("code");
            // The reply's ttl wins. Without it, a package matching the settings filter keeps the
            // cloud code with TTL 0, and any other package gets status -2 for six hours. For
            // example, a reply {code: 5} with no ttl for an unmatched package is stored as status
            // -2, TTL 21600.
            if (response.has("ttl")) {
                ttlSeconds = (long) response.getInt("ttl");
            } else if (this.settings.matchesFilter(packageName)) {
                ttlSeconds = 0;
            } else {
                statusCode = -2;
                ttlSeconds = 21600;
            }
        }
        storeResult(packageName, info.c, info.e, info.d, statusCode, ttlSeconds);
    }

    public void clearAll() {
        cacheLock.writeLock().lock();
        try {
            this.store.deleteAll();
            this.cacheMap.clear();
        } finally {
            cacheLock.writeLock().unlock();
        }
        // The per-package locks are cleared after the write lock is released; the listeners and
        // the singleton instance stay.
        this.packageLocks.clear();
    }
}
