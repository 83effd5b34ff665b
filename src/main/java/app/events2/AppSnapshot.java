/*
 * Builds a JSON-backed event record about one app package. Each constructor stamps wall-clock and
 * elapsed times, a random uuid and the boot count. When a package name is given, it also pulls
 * install details and scan-cache results and, outside init state, per-package state such as the
 * previous foreground app, accessibility, admin and overlay status and screen state. Every value
 * goes through putValue, which routes top-level keys into coreData and the rest into extras;
 * toJson later merges both with the id, times, boot count and uuid. Three lazy loaders each pair a
 * lock with a flag, so a call after a successful load returns at once.
 */
package app.events2;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.lantavia.lambada.cs.CleanState;

import app.core.Environment2;

import app.timing.TimedPair;

import app.context.AppContext;

import app.errors.ExceptionReporter;

import app.logging.LmbLogger;

import app.monitor.AccessibilityServicesMonitor;

import app.monitor.AdminMonitor;

import app.monitor.DefaultLauncherSensor;

import app.monitor.OverlayPermissionMonitor;

import app.cache.TimestampCache;

import app.cache2.CacheManager2;

import storage.AppInfoDatabase;

import accessibility2.PackageHistory;

import vd.ScreenStateMonitor;

import tracker.AppInfo;

import tracker.PackageName;

import tracker.PackageTracker;

import tracker.ScanRecord;


import app.hash.HashValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSnapshot {

    public static final ExceptionReporter logger = ExceptionReporter.getInstance();
    public static final LmbLogger tagMaker = LmbLogger.getInstance();
    @SuppressWarnings("unused")
    public final static String tag = tagMaker.getTag(AppSnapshot.class);
    /**
     * Decides where putValue stores a key. Names in this set go into coreData, at the top level of
     * toJson; every other key goes into the nested extras object. For example, STRING_MD5 lands in
     * coreData, while LONG_TIME_SINCE_UNLOCK lands in extras.
     */
    public static final Set<String> topLevelKeys = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList(
            EventKey.INTEGER_ID.getExtraName(), EventKey.LONG_TIMESTAMP.getExtraName(),
            EventKey.LONG_REAL_TIME.getExtraName(), EventKey.LONG_BOOT.getExtraName(),
            EventKey.STRING_PACKAGE_NAME.getExtraName(), EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES.getExtraName(),
            EventKey.BOOLEAN_SYSTEM_APP.getExtraName(), EventKey.BOOLEAN_INIT_STATE.getExtraName(),
            EventKey.STRING_INSTALL_SOURCE.getExtraName(), EventKey.STRING_INSTALL_SOURCE_MD5.getExtraName(),
            EventKey.LONG_INSTALL_TIME.getExtraName(), EventKey.LONG_UPDATE_TIME.getExtraName(),
            EventKey.BOOLEAN_APP_WHITELISTED.getExtraName(), EventKey.STRING_MD5.getExtraName(),
            EventKey.STRING_DEX_MD5.getExtraName(), EventKey.ARRAY_CERTIFICATES.getExtraName(),
            EventKey.BOOLEAN_APP_PKN_CONFLICT.getExtraName())));
    /**
     * Shared by all snapshots and left null until getInstallHistory first needs it.
     */
    public static AppInfoDatabase installHistoryStore = null;
    public static TimestampCache notifDismissTracker = TimestampCache.getInstance();
    public static AccessibilityServicesMonitor accessibilityChecker = AccessibilityServicesMonitor.getInstance();
    public static AdminMonitor deviceAdminChecker = AdminMonitor.getInstance();
    public static OverlayPermissionMonitor overlayChecker = OverlayPermissionMonitor.getInstance();
    /**
     * Resolved once, when the class is first loaded, so that environment must be available before
     * any snapshot is created.
     */
    public static Environment2 appUtils = Environment2.requireInstance();

    /**
     * Holds the values whose keys are in topLevelKeys; toJson copies it, so removals made on the
     * serialized form never reach this object.
     */
    @NonNull
    public final JSONObject coreData;
    /**
     * Kept outside both JSON objects and added only when toJson runs; isWithinWindow compares
     * realTime values, not timestamp values.
     */
    public long timestamp;
    public long realTime;
    /**
     * Mirror of the STRING_MD5 value, updated by putValue whenever that key is written.
     */
    public String md5;
    @NonNull
    public final JSONObject extras;
    @NonNull
    public final String uuid;
    /**
     * Each lock guards one lazy loader together with its flag: packageLock with
     * packageNameResolved, installLock with installInfoLoaded, and stateLock with stateLoaded.
     */
    public final Object packageLock;
    public final Object installLock;
    public final Object stateLock;
    @NonNull
    public final EventType type;
    /**
     * Becomes true only when resolvePackageName takes its possible-names path; otherwise it stays
     * false and the cheap check repeats on every call.
     */
    public boolean packageNameResolved;
    public boolean installInfoLoaded;
    public boolean stateLoaded;
    public long bootCount;
    public boolean initState = false;
    /**
     * Mirror of STRING_PACKAGE_NAME, set by putValue or the constructor; several methods read this
     * field directly instead of calling getPackageName.
     */
    public String packageName;

    /**
     * Captures the current wall-clock time and elapsed realtime, with init state off.
     */
    public AppSnapshot(@NonNull EventType type, String packageName) {
        this(type, packageName, System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }

    public AppSnapshot(@NonNull EventType type, String packageName,
                       @NonNull TimedPair time) {
        // Takes both times from one TimedPair, so the wall-clock and elapsed values describe the
        // same moment.
        this(type, packageName, time.getWallClock().getTimestamp(), time.getElapsed().getTimestamp());
    }

    public AppSnapshot(@NonNull EventType type, String packageName, long timestamp, long realTime) {
        this(type, packageName, false /*init state*/,
             timestamp, realTime);
    }

    public AppSnapshot(@NonNull EventType type, String packageName, boolean initState) {
        this(type, packageName, initState, System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }

    /**
     * All other constructors end here, and the order of the loads matters: the boot count comes
     * first, then install info, then state and screen data.
     */
    public AppSnapshot(@NonNull EventType type, String packageName, boolean initState,
                       long timestamp, long realTime) {
        this.extras = new JSONObject();
        this.coreData = new JSONObject();
        this.packageNameResolved = false;
        this.packageLock = new Object();
        this.installInfoLoaded = false;
        this.installLock = new Object();
        this.stateLoaded = false;
        this.stateLock = new Object();
        this.initState = false;
        this.type = Objects.requireNonNull(type);
        this.initState = initState;
        this.timestamp = timestamp;
        this.realTime = realTime;
        // A fresh random uuid makes every snapshot's toJson output unique, which is why
        // toComparableJson strips it before comparing.
        uuid = UUID.randomUUID().toString();

        loadBootCount();

        AppContext appsContext = AppContext.requireInstance();

        // With a null name only the boot count is loaded; details can still be added later through
        // putValue and the public loaders.
        if (packageName != null) {
            this.packageName = packageName;
            putValue(EventKey.STRING_PACKAGE_NAME, packageName);
            loadInstallInfo(appsContext);
            // Init-state snapshots skip foreground, permission and screen data and keep only the
            // install information.
            if (!initState) {
                loadState(appsContext);
                loadScreenState();
            }
        }
    }

    public final void addOverlayPermEnabled(@NonNull PackageName packageName) {
        putValue(EventKey.BOOLEAN_HAS_OVERLAY_PERM_ENABLED, overlayChecker.hasOverlayPermission(packageName));
    }

    /**
     * Fills in install source, install and update times, version, scan-cache verdicts and the
     * system-app flag. The flag is set only when the second block runs, so a failed or skipped
     * load can be retried by a later call.
     */
    public void loadInstallInfo(@NonNull AppContext appContext) {
        synchronized (installLock) {
            if (installInfoLoaded) {
                return;
            }

            String packageName = getPackageName();
            // A blank name has nothing to look up, so the method returns and leaves
            // installInfoLoaded false.
            if (packageName == null || "".equals(packageName)) {
                return;
            }

            PackageName packageNameKey = new PackageName(packageName);
            boolean packageUninstalled = false;
            try {
                PackageTracker packageTracker = PackageTracker.getInstance(appContext);
                AppInfo appInfo = packageTracker.getAppInfo(packageNameKey);
                PackageName installer = null;
                HashValue installScanResult = null;
                // An unknown package is marked uninstalled, yet the PackageManager query below
                // still runs; if it succeeds, the times and version are recorded anyway.
                if (appInfo == null) {
                    packageUninstalled = true;
                } else {
                    installer = appInfo.getInstaller();

                    if (installer != null) {
                        installScanResult = findInstallSourceMd5(packageTracker, installer);
                    }
                }
                putValue(EventKey.STRING_INSTALL_SOURCE, installer != null ? installer.toString() : null);
                putValue(EventKey.STRING_INSTALL_SOURCE_MD5, installScanResult != null ?
                    installScanResult.toString() : null);

                // When the package is absent this throws NameNotFoundException, so the times and
                // version fields are skipped and the catch below decides whether to report the
                // failure.
                PackageInfo packageInfo = appContext.getPackageManager()
                                                    .getPackageInfo(packageName, 0);
                putValue(EventKey.LONG_INSTALL_TIME, packageInfo.firstInstallTime);
                putValue(EventKey.LONG_UPDATE_TIME, packageInfo.lastUpdateTime);
                putValue(EventKey.INTEGER_VER_CODE, packageInfo.versionCode);
                putValue(EventKey.STRING_VER_NAME, packageInfo.versionName);
            } catch (Exception ex) {
                // Only NameNotFoundException sets the uninstalled flag here; other exceptions
                // leave the flag as the tracker lookup set it.
                if (ex instanceof PackageManager.NameNotFoundException) {
                    packageUninstalled = true;
                }
                // a missing package is expected for these event types, so it is not reported
                if (packageUninstalled && EventType.LMB_GLOBAL_APP_UNINSTALL.equals(getType())) {
                    //avoid reporting exceptions
                } else if (packageUninstalled && EventType.LMB_FALX_INFECTED_SCAN.equals(getType())) {
                    //avoid reporting exceptions
                } else if (packageUninstalled && EventType.LMB_PERM_NOTIFICATION_ACCESS.equals(getType()) && packageNameKey.equals(new PackageName("com.samsung.android.app.ledbackcover"))) {
                    //avoid reporting exceptions
                } else {
                    // Reached for any failure not excused by one of the three event-type cases
                    // above.
                    logger.handleException(ex);
                }
            }

            try {
                // Scan data is read for installed packages, and also for uninstall events, where
                // the package being gone is expected.
                if (!packageUninstalled || EventType.LMB_GLOBAL_APP_UNINSTALL.equals(getType())) {
                    ScanRecord scanRecord = CleanState.getInstance(appContext).
                              getCacheEntry(packageName, false);
                    if (scanRecord != null) {
                        // The whitelisted key is written only as true, so a record that is not
                        // clean leaves the key absent rather than false.
                        if (scanRecord.isClean()) {
                            putValue(EventKey.BOOLEAN_APP_WHITELISTED, Boolean.TRUE);
                        }

                        if (scanRecord.verdict != null) {
                            putValue(EventKey.STRING_MD5, scanRecord.verdict);
                        }

                        if (scanRecord.signature != null) {
                            putValue(EventKey.STRING_DEX_MD5, scanRecord.signature);
                        }

                        if (scanRecord.permissions != null) {
                            // The record's permissions collection is stored under the certificates
                            // key as a JSON array.
                            putValue(EventKey.ARRAY_CERTIFICATES, new JSONArray(scanRecord.permissions));
                        }
                    }

                    putValue(EventKey.BOOLEAN_SYSTEM_APP, Environment2.requireInstance().matchesFilter(packageName));

                    // Reached only when the guard above passes and no JSONException occurred.
                    installInfoLoaded = true;
                }
            } catch (JSONException e) {
                logger.handleException(e);
            }
        }
    }

    /**
     * Picks a package name when only a list of candidates was stored. When a name already exists,
     * or no list was stored, the method does nothing and leaves the flag unset.
     */
    public final void resolvePackageName() {
        synchronized (packageLock) {
            if (packageNameResolved) {
                return;
            }

            if (coreData.has(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES.getExtraName()) &&
                !coreData.has(EventKey.STRING_PACKAGE_NAME.getExtraName())) {
                try {
                    JSONArray possiblePackageNames = coreData.getJSONArray(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES.getExtraName());
                    int possiblePackageNamesSize = possiblePackageNames.length();
                    if (possiblePackageNamesSize > 0) {
                        // The first candidate wins. For ["a.b", "c.d"], the name becomes "a.b" and
                        // the conflict flag is set to true because there are 2 entries.
                        putValue(EventKey.STRING_PACKAGE_NAME, possiblePackageNames.getString(0));

                        if (possiblePackageNamesSize > 1) {
                            putValue(EventKey.BOOLEAN_APP_PKN_CONFLICT, Boolean.TRUE);
                        }
                    }

                    // Set even for an empty array, so an empty candidate list is never rechecked.
                    packageNameResolved = true;
                } catch (JSONException ex) {
                    logger.handleException(ex);
                }
            }
        }
    }

    /**
     * Records the app that was in the foreground before the given package, together with that
     * entry's time. For filtered, whitelisted or launcher apps, the hash and certificates stay
     * null and their keys are left out.
     */
    public void loadPreviousForeground(@NonNull PackageName packageName) {
        PackageHistory.HistoryEntry historyEntry = PackageHistory.
            getInstance().findPreviousEntry(packageName.toString());
        if (historyEntry == null) {
            return;
        }

        String previousFgPackageName = historyEntry.getPackageName();
        Long previousFgTime = historyEntry.getTimestamp();
        String scanHash = null;

        JSONArray certificates = null;
        if (!appUtils.matchesFilter(previousFgPackageName)
            && previousFgPackageName != null
            && !appUtils.isWhitelisted(previousFgPackageName)
            && !DefaultLauncherSensor.getInstance().isDefaultLauncher(previousFgPackageName)) {
            // Scan data here comes from CacheManager2, while loadInstallInfo reads CleanState.
            ScanRecord scanRecord = CacheManager2.getInstance(AppContext.requireInstance()).
                         getEntry(previousFgPackageName, false);
            if (scanRecord != null) {
                scanHash = scanRecord.verdict;
                // A found record always yields a certificates array, which is empty when the
                // record has no permissions.
                certificates = new JSONArray();
                if (scanRecord.permissions != null) {
                    for (String certificate : scanRecord.permissions) {
                        certificates.put(certificate);
                    }
                }
            }
        }

        // putValue ignores nulls, so each missing value leaves its key absent instead of writing
        // null.
        putValue(EventKey.STRING_PREVIOUS_FOREGROUND_PACKAGE_NAME, previousFgPackageName);
        putValue(EventKey.STRING_PREVIOUS_FOREGROUND_PACKAGE_MD5, scanHash);
        putValue(EventKey.ARRAY_PREVIOUS_FOREGROUND_PACKAGE_CERT, certificates);
        putValue(EventKey.LONG_PREVIOUS_FOREGROUND_PACKAGE_REAL_TIME, previousFgTime);
    }

    /**
     * Gathers per-package state from several monitors in a fixed order. The first exception stops
     * the rest and leaves stateLoaded false, although values already written stay in place.
     */
    public final void loadState(@NonNull AppContext context) {
        synchronized (stateLock) {
            if (stateLoaded) {
                return;
            }

            String packageName = getPackageName();
            if (packageName == null || "".equals(packageName)) {
                return;
            }

            PackageName packageNameKey = new PackageName(packageName);
            try {
                addOriginalInstallRealTime(packageNameKey);
                addOriginalInstallBootCount(packageNameKey);
                addFirstRunTime(packageNameKey);
                loadPreviousForeground(packageNameKey);
                addTimeSinceNotifDismiss(packageNameKey);
                addAccessibilityEnabled(packageNameKey);
                addDeviceAdminEnabled(packageNameKey);
                addOverlayPermEnabled(packageNameKey);
                // Reached only when every step above completed, so a retry repeats all of them.
                stateLoaded = true;
            } catch (Exception exception) {
                logger.handleException(exception);
            }
        }
    }

    /**
     * Unlike the other loaders, this has no flag and no lock, so each call queries the monitor
     * again and overwrites the values.
     */
    public final void loadScreenState() {
        ScreenStateMonitor monitorInstance = ScreenStateMonitor.getInstance(AppContext.requireInstance());
        boolean screenOn = monitorInstance.isScreenOn();
        try {
            putValue(EventKey.BOOLEAN_IS_SCREEN_ON, screenOn);
            if (screenOn) {
                Long timeFromLastUnlock = monitorInstance.getTimeSinceUnlock();
                // Only gaps of at most 60000 are kept. For example, 45000 is recorded, while 61000
                // or a null result leaves the key absent; the screen-off branch below uses the
                // same limit.
                if (timeFromLastUnlock != null && timeFromLastUnlock <= 60000L) {
                    putValue(EventKey.LONG_TIME_SINCE_UNLOCK, timeFromLastUnlock);
                }
            } else {
                Long timeFromLastScreenOff = monitorInstance.getTimeSinceScreenOff();
                if (timeFromLastScreenOff != null && timeFromLastScreenOff <= 60000L) {
                    putValue(EventKey.LONG_TIME_SINCE_SCREEN_OFF, timeFromLastScreenOff);
                }
            }
        } catch (Exception ex) {
            logger.handleException(ex);
        }
    }

    /**
     * Uses the same 60000 limit as the screen timings: a null or larger elapsed value is dropped.
     */
    public final void addTimeSinceNotifDismiss(@NonNull PackageName packageName) {
        Long timeSinceNotifDismiss = notifDismissTracker.getElapsedTime(packageName.toString());
        if (timeSinceNotifDismiss != null && timeSinceNotifDismiss <= 60000L) {
            putValue(EventKey.LONG_TIME_SINCE_NOTIF_DISMISS, timeSinceNotifDismiss);
        }
    }

    /**
     * Folds the type id, the init flag and every non-ignored value from coreData and then extras
     * into a base-29 hash. For example, with type id 5 and init state on, the hash is 34 and then
     * 987 before any keys are added.
     */
    public int hashExcluding(Set<String> ignoredFields) {
        //some default behaviour:
        if (ignoredFields == null) {
            // A null argument falls back to the timestamp keys from getIgnoredKeys, which matches
            // what hashCode passes.
            ignoredFields = new HashSet<>(getIgnoredKeys());
        }

        int result = 1;

        result = 29 * result + this.type.getIntId();
        result = 29 * result + (this.initState ? 1 : 0);
        Iterator<String> keysIt = this.coreData.keys();
        while (keysIt.hasNext()) {
            String key = keysIt.next();
            if (ignoredFields.contains(key)) {
                continue;
            }
            try {
                result = 29 * result + this.coreData.get(key).hashCode();
            } catch (JSONException e) {
                logger.handleException(e);
                // A value that cannot be read still advances the multiplier, so later keys keep
                // their weight.
                result = 29 * result;
            }
        }
        // The same ignore set applies to extras, because putValue may have stored a key in either
        // object.
        keysIt = this.extras.keys();
        while (keysIt.hasNext()) {
            String key = keysIt.next();
            if (ignoredFields.contains(key)) {
                continue;
            }
            try {
                result = 29 * result + this.extras.get(key).hashCode();
            } catch (JSONException e) {
                logger.handleException(e);
                result = 29 * result;
            }
        }

        return result;
    }

    /**
     * Compares the serialized forms with the timestamp, real time and uuid removed, so every other
     * field written by toJson takes part.
     */
    public boolean isSameAs(@NonNull AppContext context, AppSnapshot other) {
        if (this == other) {return true;}
        if (other == null) {return false;}

        // Each side is serialized using its own coreData and extras, which also resolves a pending
        // package name.
        JSONObject me = this.toComparableJson(context);
        JSONObject you = other.toComparableJson(context);

        return Environment2.requireInstance().jsonEquals(me, you);
    }

    /**
     * Opens the shared store on first use and reuses it for every later snapshot.
     */
    public final AppInfoDatabase getInstallHistory() {
        if (installHistoryStore == null) {
            installHistoryStore = AppInfoDatabase.getInstance(AppContext.requireInstance());
        }

        return installHistoryStore;
    }

    @NonNull
    public HashSet<String> getIgnoredKeys() {
        // A new set is built on each call, so a caller may change it without affecting later
        // calls.
        HashSet<String> ignoredKeys = new HashSet<>();
        ignoredKeys.add(EventKey.LONG_TIMESTAMP.getExtraName());
        ignoredKeys.add(EventKey.LONG_REAL_TIME.getExtraName());

        return ignoredKeys;
    }

    /**
     * Timestamp, real time and uuid are removed so that snapshots taken at different moments can
     * compare equal.
     */
    public final JSONObject toComparableJson(@NonNull AppContext context) {
        // The copy made by toJson comes back, so removing keys here leaves coreData untouched.
        JSONObject json = this.toJson(context);

        //timestamps *should not* be included in comparison!
        json.remove(EventKey.LONG_TIMESTAMP.getExtraName());
        // Only top-level keys are removed, so the extras object embedded in the result is not
        // changed.
        json.remove(EventKey.LONG_REAL_TIME.getExtraName());
        json.remove(EventKey.STRING_UUID.getExtraName());

        return json;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact same class, then compares the flags, the boot count, the type, both
        // JSON objects by their string form, and the mirrored name and md5; the times and uuid are
        // left out.
        if (this == o) {return true;}
        if (o == null || getClass() != o.getClass()) {return false;}

        AppSnapshot that = (AppSnapshot) o;

        return this.initState == that.initState &&
               bootCount == that.bootCount &&
               type == that.type &&
               coreData.toString().equals(that.coreData.toString())
               && extras.toString().equals(that.extras.toString())
               && Objects.equals(packageName, that.packageName)
               && Objects.equals(md5, that.md5);
    }

    @NonNull
    public EventType getType() {
        return type;
    }

    /**
     * Serializes the snapshot. It resolves the package name first, so that a name chosen from the
     * candidate list appears in the output.
     */
    public JSONObject toJson(@NonNull AppContext context) {
        resolvePackageName();

        try {
            // The string round trip gives an independent copy of coreData, onto which the id,
            // times, boot count and uuid are written.
            JSONObject json = new JSONObject(coreData.toString());
            json.put(EventKey.JSON_EXTRAS.getExtraName(), extras);
            json.put(EventKey.INTEGER_ID.getExtraName(), type.getIntId());
            json.put(EventKey.LONG_TIMESTAMP.getExtraName(), timestamp);
            json.put(EventKey.LONG_REAL_TIME.getExtraName(), realTime);
            json.put(EventKey.LONG_BOOT.getExtraName(), bootCount);
            json.put(EventKey.STRING_UUID.getExtraName(), uuid);

            // The init-state key is written only when true and is absent otherwise.
            if (initState) {
                json.put(EventKey.BOOLEAN_INIT_STATE.getExtraName(), true);
            }

            return json;
        } catch (JSONException ex) {
            // Raised only if writing the fixed fields fails.
            throw new IllegalStateException("invalid json??", ex);
        }
    }

    public String getMd5() {
        return md5;
    }

    @Override
    public int hashCode() {
        // Ignores the same timestamp keys that toComparableJson strips; the boot count and uuid do
        // not enter the hash.
        return hashExcluding(getIgnoredKeys());
    }

    /**
     * Looks up the installer's own app record and returns its scan result. A missing record or any
     * exception gives null, with the exception reported.
     */
    public final HashValue findInstallSourceMd5(@NonNull PackageTracker tracker,
                                                 @NonNull PackageName installer) {
        try {
            AppInfo foundInfo = tracker.getAppInfo(installer);
            if (foundInfo != null) {
                return foundInfo.getScanResult();
            }
        } catch (Exception ex) {
            logger.handleException(ex);
        }

        return null;
    }

    /**
     * Resolves the candidate list first, so callers see the chosen name rather than null.
     */
    public String getPackageName() {
        resolvePackageName();
        return packageName;
    }

    @NonNull
    public String getPreviousForegroundPackageName() {
        // Returns an empty string when loadPreviousForeground never stored a name.
        return extras.optString(EventKey.STRING_PREVIOUS_FOREGROUND_PACKAGE_NAME.getExtraName(), "");
    }

    public long getRealTime() {
        return realTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isInitState() {
        return initState;
    }

    /**
     * True only for update events whose extras hold a "source" string equal to the fixed store
     * package name; a missing key gives false.
     */
    public boolean isInstalledFromPlayStore() {
        if (type.getIntId() != (EventType.LMB_GLOBAL_APP_UPDATE.getIntId())) {
            return false;
        }

        String source;
        try {
            source = extras.getString("source");
        } catch (JSONException e) {
            return false;
        }

        return "com.android.vending".equals(source);
    }

    /**
     * Applies only to update events, checking the mirrored name field against the environment
     * filter used for the system-app flag.
     */
    public boolean isUpdatedSystemApp() {
        if (type.getIntId() != (EventType.LMB_GLOBAL_APP_UPDATE.getIntId())) {
            return false;
        }
        if (packageName == null) {
            return false;
        }
        
        return Environment2.requireInstance().matchesFilter(packageName);
    }

    /**
     * Order does not matter: with realTime values of 1000 and 1500 and a window of 600, the gap is
     * 500, so the result is true.
     */
    public boolean isWithinWindow(AppSnapshot other, long timeWindow) {
        return Math.abs(this.realTime - other.realTime) <= timeWindow;
    }

    @NonNull
    public AppSnapshot putObjectValue(@NonNull EventKey key, HashValue object) {
        // A null object passes null through, and putValue then skips it.
        return putValue(key, (object != null) ? object.toString() : null);
    }

    /**
     * Central writer for all keys, and it returns this so calls can be chained.
     */
    @NonNull
    public AppSnapshot putValue(@NonNull EventKey key, Object value) {
        // A null value is dropped, so this method cannot remove or clear a key that is already
        // stored.
        if (value == null) {
            return this;
        }

        // A type mismatch is reported, but the value is still stored below.
        if (!key.valueMatchesType(value)) {
            logger.handleException(new IllegalArgumentException(key.name()));
        }

        String extraName = key.getExtraName();
        try {
            if (topLevelKeys.contains(extraName)) {
                coreData.put(extraName, value);
            } else {
                extras.put(extraName, value);
            }

            // Keeps the mirrored fields in step with their JSON keys; the same checks keep md5 in
            // sync below.
            if (EventKey.STRING_PACKAGE_NAME == key) {
                packageName = (String) value;
            }

            if (EventKey.STRING_MD5 == key) {
                md5 = (String) value;
            }
        } catch (JSONException ex) {
            logger.handleException(ex);
        }

        return this;
    }

    public final void loadBootCount() {
        try {
            // If this fails, bootCount keeps its default of 0.
            bootCount = Environment2.requireInstance().getBootCount();
        } catch (Exception ex) {
            logger.handleException(ex);
        }
    }

    /**
     * Uses the mirrored name field, not getPackageName, so a name that is still only in the
     * candidate list will not match.
     */
    public void addTimeSinceForegroundEntered() {
        PackageHistory.HistoryEntry entryForCurrent = PackageHistory.getInstance().getCurrent();
        if (entryForCurrent == null) {
            return;
        }

        if (!initState && entryForCurrent.getPackageName().equals(packageName)) {
            // Elapsed gap since the app came to the foreground: with realTime 10000 and an entry
            // time of 7000, the value stored is 3000.
            putValue(EventKey.LONG_TIME_SINCE_CURRENT_APP_ENTERED_FOREGROUND, realTime - entryForCurrent.getTimestamp());
        }
    }

    public final void addFirstRunTime(@NonNull PackageName packageName) {
        // Records the tracker's time for the package; nothing is written when the tracker has no
        // record.
        AppInfo appInfo = PackageTracker.getInstance(AppContext.requireInstance()).getAppInfo(packageName);
        if (appInfo != null) {
            putValue(EventKey.LONG_FIRST_RUN_TIME, appInfo.getTime());
        }
    }

    /**
     * Reads the same install-history store as addOriginalInstallRealTime, looking up the record
     * once for each method.
     */
    public final void addOriginalInstallBootCount(@NonNull PackageName packageName) {
        AppInfoDatabase.AppInstallInfo info = getInstallHistory()
            .getAppInstallInfo(packageName.toString());
        if (info != null) {
            putValue(EventKey.LONG_ORIGINAL_INSTALL_BOOT_COUNT, info.installTimes.getBootCount());
        }
    }

    public final void addOriginalInstallRealTime(@NonNull PackageName packageName) {
        AppInfoDatabase.AppInstallInfo info = getInstallHistory()
            .getAppInstallInfo(packageName.toString());
        if (info != null) {
            putValue(EventKey.LONG_ORIGINAL_INSTALL_REAL_TIME, info.installTimes.getInstallRealtime());
        }
    }

    /**
     * Unlike the install lookups, this and the two helpers below always write a boolean, so their
     * keys are present after a full loadState.
     */
    public final void addAccessibilityEnabled(@NonNull PackageName packageName) {
        putValue(EventKey.BOOLEAN_HAS_ACCESSIBILITY_ENABLED, accessibilityChecker.isServiceEnabled(packageName.toString()));
    }

    public final void addDeviceAdminEnabled(@NonNull PackageName packageName) {
        putValue(EventKey.BOOLEAN_HAS_DEVICE_ADMIN_ENABLED, deviceAdminChecker.isAdminEnabled(packageName.toString()));
    }
}
