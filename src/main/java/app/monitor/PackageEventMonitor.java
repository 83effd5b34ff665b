/*
 * Reports app installs, updates and uninstalls as events, and keeps per-package records in several
 * stores. onSessionEnd registers as a PackageListener, fills in the store fields and starts an
 * InstallScanThread. That thread replays an install event for each present package, then an
 * uninstall event for packages the install store still lists but the scan did not find. Added and
 * updated packages go through reportInstall, which scans the package, fills the event with
 * permissions, labels and installer, and for collecting packages from an untrusted or unknown
 * installer adds file, foreground and prompt context. Removals send uninstall events with install
 * ages, after which clearPackageState deletes the package's records. Methods that use the store
 * fields need onSessionEnd to have run first.
 */
package app.monitor;

import android.content.pm.PackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.lambada.cs.CleanState;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

import accessibility.rules.UnknownSourcesMonitor;
import accessibility2.PackageHistory;
import app.cache2.CacheManager2;
import app.context.AppContext;
import app.core.Environment2;
import app.errors.ExceptionReporter;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.license.ConfigReader;
import app.logging.LmbLogger;
import app.permission.PermissionTracker;
import engine.ScanEngine;
import app.timing.TimedPair;
import app.whitelist.Whitelist;
import cloud.CloudService;
import storage.AppInfoDatabase;
import storage.InitStateDatabase;
import tracker.AppInfo;
import tracker.AppLabels;
import tracker.PackageListener;
import tracker.PackageName;
import tracker.PackageTracker;
import tracker.ScanRecord;

public class PackageEventMonitor extends BaseFeature implements PackageListener {

    private static PackageEventMonitor instance;

    private PackageTracker packageRegistry;

    private Whitelist statsStore;

    private InitStateDatabase installStore;
    private AppInfoDatabase installInfoStore;

    private Environment2 settings;

    /**
     * Null until onSessionEnd. loadPackage calls it without a check, so it requires that setup.
     */
    private CacheManager2 reportQueue = null;
    private CloudService packageHistory;

    private final ExceptionReporter logger12 = ExceptionReporter.getInstance();
    private final LmbLogger tagHelper = LmbLogger.getInstance();
    private final String tag2 = tagHelper.getTag(this);

    public PackageEventMonitor() {
        super(new HashSet<EventType>(Arrays.asList(
                EventType.LMB_GLOBAL_APP_INSTALL,
                EventType.LMB_GLOBAL_APP_UPDATE,
                EventType.LMB_GLOBAL_APP_UNINSTALL)));
    }

    @NonNull
    public static synchronized PackageEventMonitor getInstance() {
        if (instance == null)
            instance = new PackageEventMonitor();

        return instance;
    }

    /**
     * Starts a scan through reportQueue, then reads the scan result string from ScanEngine and the
     * cached record from CleanState, and stores both through the registry. It returns whatever
     * AppInfo the registry hands back.
     */
    public AppInfo loadPackage(@NonNull AppContext context, @NonNull PackageName packageName) {
        final String packageString = packageName.toString();

        reportQueue.runScan(packageString, false);

        String scanResult = ScanEngine.getInstance().getScanResult(packageString);
        final ScanRecord scanRecord = CleanState.getInstance(context).getCacheEntry(packageString, false);
        return packageRegistry.setScanResult(packageName, scanRecord, scanResult);
    }

    @NonNull
    private JSONArray getPermissionsArray(@NonNull AppContext context, @NonNull String packageName) {
        final JSONArray returnArray = new JSONArray();
        final PermissionTracker permsStore = PermissionTracker.getInstance(context);
        final Set<String> perms = permsStore.getPermissionsFor(packageName);

        if (perms != null && !perms.isEmpty()) {
            try {
                final Iterator<String> iterator = perms.iterator();
                while (iterator.hasNext()) {
                    if (!isActive()) {
                        break;
                    }
                    returnArray.put(iterator.next());
                }
            } catch (final Exception e) {
                logger12.handleException(e);
            }
        }

        return returnArray;
    }

    /**
     * Shared by added and updated packages and by the scan thread. The AppInfo that loadPackage
     * returns is not used. Install info is written only when systemInfo is present, and only after
     * the event has been sent.
     */
    public void reportInstall(
            @NonNull AppContext context,
            @NonNull AppSnapshot event,
            @NonNull PackageName packageName,
            @NonNull AppInfo info,
            @Nullable PackageInfo systemInfo
    ) {
        loadPackage(context, packageName);

        event = fillInstallEvent(context, event, packageName, info);

        dispatchEvent(event);

        if (systemInfo != null) {
            installInfoStore.addPackage(
                    context,
                    systemInfo,
                    info.getInstaller(),
                    info.isCollecting()
            );
        }
    }

    @Deprecated
    public boolean isPackageInstalled(@NonNull String packageString) {
        return PackageTracker.getInstance(
                AppContext.requireInstance()
        ).isInstalled(new PackageName(packageString));
    }

    /**
     * @return true for a package this monitor keeps track of (known to its package registry)
     */
    public boolean isMonitored(@NonNull String packageString) {
        // Checks the registry's AppInfo and not the PackageManager, so a package the registry has
        // not loaded counts as not monitored.
        return PackageTracker.getInstance(
                AppContext.requireInstance()
        ).getAppInfo(new PackageName(packageString)) != null;
    }

    /**
     * @return true for an installed package the system has not put in the stopped state (force
     * stopped or never launched), so it may be running
     */
    public boolean isPackageRunning(@NonNull String packageString) {
        try {
            // Flags 0 are enough because only ApplicationInfo.flags is read. Example: flags
            // containing FLAG_STOPPED give false, and a package that is not installed throws
            // NameNotFoundException and also gives false.
            ApplicationInfo info = AppContext.requireInstance().getPackageManager().getApplicationInfo(packageString, 0);
            return (info.flags & ApplicationInfo.FLAG_STOPPED) == 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Deletes the package's records from five stores. Only reportQueue is null-checked, so the
     * other store fields must already be set by onSessionEnd.
     */
    private void clearPackageState(@NonNull PackageName packageName) {
        // remove install info
        installInfoStore.removePackage(packageName.toString());

        // remove from package queue
        if (reportQueue != null) {
            reportQueue.removeEntry(packageName.toString());
        }

        // remove from install store
        installStore.removeEntryForPackage(packageName.toString());

        // remove from cloud store
        packageHistory.scanValue(packageName.toString());

        // remove from whitelist store
        statsStore.removePackage(packageName.toString());
    }

    /**
     * Starts a new thread on each call, and onSessionEnd calls it on every session end.
     */
    private void startScanThread(@NonNull AppContext context) {
        InstallScanThread thread = new InstallScanThread(context);
        thread.start();
    }

    /**
     * Returns null both for a null label and when no package has the label, never an empty array.
     */
    public JSONArray getPackagesAsJson(String label) {
        if (label == null) {
            return null;
        }

        final Set<PackageName> info = packageRegistry.getPackagesByLabel(label);
        final Set<String> packages = PackageName.toStringSet(info);

        if (packages.isEmpty()) {
            return null;
        }

        return new JSONArray(packages);
    }

    /**
     * Builds the shared body of an install or update event and returns the resulting snapshot.
     * settings is filled in lazily here because this can run before onSessionEnd has set it.
     */
    public AppSnapshot fillInstallEvent(
            @NonNull AppContext context,
            @NonNull AppSnapshot event,
            @NonNull PackageName packageName,
            @NonNull AppInfo info
    ) {
        if (settings == null) {
            settings = Environment2.requireInstance();
        }

        {
            // The package is added to the permission list before its permissions are read below.
            PermissionTracker permsStore = PermissionTracker.getInstance(context);
            permsStore.addToPermissionList(context, packageName.toString());
        }

        final boolean lowOnMemory = settings.checkMemoryPressure();
        final JSONArray permissionArray;
        // Under memory pressure the permission array is skipped and ARRAY_PERMISSIONS is given
        // null.
        if (!lowOnMemory) {
            permissionArray = getPermissionsArray(context, packageName.toString());
        } else {
            permissionArray = null;
        }


        final PackageName installer = info.getInstaller();

        final AppLabels labels = packageRegistry.getAppLabels(packageName);

        // With no installer, the legacy source is null, and that null is also what
        // ConfigReader.readValue receives.
        final String installSource = installer != null ? installer.toString() : null;
        event = event
                // legacy
                .putValue(EventKey.STRING_INSTALL_SOURCE_LEGACY, installSource)
                .putValue(
                        EventKey.STRING_INSTALL_SOURCE_MD5_LEGACY,
                        ConfigReader.readValue(context, installSource)
                )
                .putValue(EventKey.STRING_APPLICATION_LABEL, labels.appLabel)
                .putValue(EventKey.STRING_ACCESSIBILITY_LABEL, labels.serviceLabel)
                .putValue(EventKey.ARRAY_PERMISSIONS, permissionArray);

        // Extra context only for collecting packages whose installer is missing or not trusted.
        // The null test runs first, so isTrusted never gets null.
        if (
                info.isCollecting() &&
                        (installer == null || !packageRegistry.isTrusted(installer))
        ) {
            final FileSystemMonitor monitor = FileSystemMonitor.getInstance();
            final Pair<String, Long> apkFileInfo = monitor.getLastApk();

            if (apkFileInfo != null) {
                event = event
                        .putValue(EventKey.STRING_FILE_PATH, apkFileInfo.first)
                        .putValue(EventKey.LONG_FILE_OPEN_TIME, apkFileInfo.second);
            }

            final PackageHistory prevPackages = PackageHistory.getInstance();
            // Asks for at most 3 recent packages and adds the key only when at least one is
            // returned.
            final JSONArray mPreviousPackagesList = prevPackages.getRecentPackages(3);
            if (mPreviousPackagesList.length() > 0) {
                event = event.putValue(
                        EventKey.ARRAY_LAST_FOREGROUND_PACKAGES,
                        mPreviousPackagesList
                );
            }

            // null (no prompt within the window) leaves the key out
            final Long lastPromptTime = UnknownSourcesMonitor.recentDetectionElapsed();
            event = event.putValue(
                    EventKey.LONG_TIME_SINCE_LAST_INSTALL_FROM_UNKNOWN_SOURCES_PROMPT,
                    lastPromptTime
            );
        }

        return event;
    }

    @Override
    public void onPackageRemoved(
            @NonNull AppContext context,
            @NonNull PackageName packageName,
            @NonNull AppInfo info,
            @NonNull TimedPair timed
    ) {
        // Install times and ages are read from the stored info before clearPackageState deletes
        // that info. Any exception is reported and skips the remaining steps.
        try {
            AppSnapshot event = new AppSnapshot(
                    EventType.LMB_GLOBAL_APP_UNINSTALL,
                    packageName.toString(),
                    timed
            );

            AppInfoDatabase.AppInstallInfo installInfo =
                    installInfoStore.getAppInstallInfo(packageName.toString());

            if (installInfo != null) {
                long now = System.currentTimeMillis();

                long installTime = installInfo.installTimes.getFirstInstallTime();
                long updateTime = installInfo.installTimes.getLastUpdateTime();

                event.putValue(EventKey.LONG_INSTALL_TIME, installTime);
                event.putValue(EventKey.LONG_UPDATE_TIME, updateTime);

                // Ages use wall-clock time. Example: first install at 1,000 ms and now at 5,000 ms
                // give LONG_INSTALL_AGE 4,000. A clock set backwards can make an age negative.
                event.putValue(EventKey.LONG_INSTALL_AGE, now - installTime);
                event.putValue(EventKey.LONG_UPDATE_AGE, now - updateTime);
            }

            dispatchEvent(event);

            clearPackageState(packageName);

            // Refreshed only after the package's records are gone.
            CleanState
                    .getInstance(context)
                    .refreshState();
        } catch (final Exception e) {
            logger12.handleException(e);
        }
    }

    @Override
    public void onPackageUpdated(
            @NonNull AppContext context,
            @NonNull PackageName packageName,
            AppInfo oldInfo,
            @NonNull AppInfo newInfo,
            PackageInfo systemInfo,
            @NonNull TimedPair timed
    ) {
        // Drops the queue entry and cloud value before reportInstall scans the package again.
        AppSnapshot event = new AppSnapshot(
                EventType.LMB_GLOBAL_APP_UPDATE,
                packageName.toString(),
                timed
        );

        if (reportQueue != null) {
            reportQueue.removeEntry(packageName.toString());
        }

        packageHistory.scanValue(packageName.toString());

        AppInfoDatabase.AppInstallInfo prevInstallInfo =
                installInfoStore.getAppInstallInfo(packageName.toString());

        // Original install source, realtime and boot count are read before reportInstall, whose
        // addPackage call can replace the stored record.
        if (prevInstallInfo != null) {
            event.putValue(
                    EventKey.STRING_ORIGINAL_INSTALL_SOURCE,
                    prevInstallInfo.source
            );
            event.putValue(
                    EventKey.LONG_ORIGINAL_INSTALL_REAL_TIME,
                    prevInstallInfo.installTimes.getInstallRealtime()
            );
            event.putValue(
                    EventKey.LONG_ORIGINAL_INSTALL_BOOT_COUNT,
                    prevInstallInfo.installTimes.getBootCount()
            );
        }

        reportInstall(context, event, packageName, newInfo, systemInfo);
    }

    @Override
    public void onSessionStart(AppContext context) {
        final PackageTracker service = PackageTracker.getInstance(context);
        service.removeListener(this);
    }

    @Override
    public void onPackageAdded(
            @NonNull AppContext context,
            @NonNull PackageName packageName,
            @NonNull AppInfo info,
            PackageInfo systemInfo,
            @NonNull TimedPair timed
    ) {
        reportInstall(
                context,
                new AppSnapshot(
                        EventType.LMB_GLOBAL_APP_INSTALL,
                        packageName.toString(),
                        timed
                ),
                packageName,
                info,
                systemInfo
        );
    }

    @Override
    public synchronized void onSessionEnd(AppContext context) {
        {
            packageRegistry = PackageTracker.getInstance(context);
            packageRegistry.addListener(this);
        }

        {
            this.settings = Environment2.requireInstance();
            installStore = InitStateDatabase.getInstance(context);
            installInfoStore = AppInfoDatabase.getInstance(context);
            packageHistory = CloudService.getInstance(context);
            statsStore = Whitelist.getInstance(context);
            reportQueue = CacheManager2.getInstance(context);
        }

        startScanThread(context);
    }

    /**
     * Runs one pass: installs first, then stale uninstalls. Every event in the pass shares the
     * start times captured in run and is built with the true flag.
     */
    public class InstallScanThread extends Thread {
        private final AppContext context;
        private long startTimeMillis;
        private long startElapsedMillis;

        public InstallScanThread(@NonNull AppContext context) {
            this.context = context;
        }

        /**
         * Refreshes the registry and then reports an install for each package it keeps. If the
         * feature is inactive at the start it returns an empty set. If the feature turns inactive
         * midway it returns only the packages handled so far.
         */
        private Set<PackageName> collectInstalledPackages() {
            if (settings == null) {
                settings = Environment2.requireInstance();
            }

            packageRegistry.refresh();

            final Set<PackageName> packages = new HashSet<>();

            if (isActive()) {

                final Set<AppInfo> infos = packageRegistry.getAppInfos();
                for (final AppInfo info : infos) {
                    final PackageName packageName = info.getPackageName();

                    // Skips packages marked ignored and the package that settings identifies as
                    // the current one.
                    if (packageName.isIgnored() || settings.isCurrentPackage(packageName.toString())) {
                        continue;
                    }

                    packages.add(packageName);

                    final AppSnapshot event = new AppSnapshot(
                            EventType.LMB_GLOBAL_APP_INSTALL,
                            packageName.toString(),
                            true,
                            startTimeMillis,
                            startElapsedMillis
                    );

                    // With flags 0 this may be null, in which case reportInstall stores no install
                    // info.
                    final PackageInfo systemInfo = packageRegistry.getPackageInfo(packageName, 0);

                    reportInstall(
                            context,
                            event,
                            packageName,
                            info,
                            systemInfo
                    );

                    // Checked after the report, so the current package is always finished before
                    // the loop stops.
                    if (!isActive()) {
                        break;
                    }
                }
            }
            return packages;
        }

        /**
         * The first call passes the uninstall type id and a null set. The second passes the
         * install type id and the names found in this pass, and each name it returns gets an
         * uninstall event and is cleared.
         */
        private void reportRemovedPackages(Set<PackageName> installedPackages) {
            if (isActive()) {
                installStore.removeStaleEntries(
                        EventType.LMB_GLOBAL_APP_UNINSTALL.getIntId(),
                        null
                );

                final Set<String> removedPackages =
                        installStore.removeStaleEntries(
                                EventType.LMB_GLOBAL_APP_INSTALL.getIntId(),
                                PackageName.toStringSet(installedPackages)
                        );

                for (final String packageString : removedPackages) {
                    if (!isActive()) {
                        break;
                    }

                    // Mirrors onPackageRemoved but uses the pass's start times. Stored info is
                    // read before clearPackageState deletes it.
                    AppSnapshot event = new AppSnapshot(
                            EventType.LMB_GLOBAL_APP_UNINSTALL,
                            packageString,
                            true,
                            startTimeMillis,
                            startElapsedMillis
                    );

                    AppInfoDatabase.AppInstallInfo installInfo =
                            installInfoStore.getAppInstallInfo(packageString);

                    if (installInfo != null) {
                        long now = System.currentTimeMillis();

                        long installTime = installInfo.installTimes.getFirstInstallTime();
                        long updateTime = installInfo.installTimes.getLastUpdateTime();

                        event.putValue(EventKey.LONG_INSTALL_TIME, installTime);
                        event.putValue(EventKey.LONG_UPDATE_TIME, updateTime);

                        event.putValue(EventKey.LONG_INSTALL_AGE, now - installTime);
                        event.putValue(EventKey.LONG_UPDATE_AGE, now - updateTime);
                    }

                    dispatchEvent(event);

                    clearPackageState(new PackageName(packageString));
                }
            }
        }

        @Override
        public void run() {
            // Captured once before both phases, so all events of the pass carry the same
            // wall-clock and elapsed start.
            startTimeMillis = System.currentTimeMillis();
            startElapsedMillis = SystemClock.elapsedRealtime();

            final Set<PackageName> packages = collectInstalledPackages();
            reportRemovedPackages(packages);
        }
    }

}
