/*
 * Keeps an in-memory record for each known package, keyed by name, plus an index from lowercased
 * label to package names, and tells registered listeners about installs, updates and removals.
 * Records arrive by two paths: fetchInstalled loads the installed packages once under fetchLock,
 * and the broadcast handlers record or deactivate single packages before calling the listeners.
 * Both paths that record go through recordPackage, which rebuilds a record from the package
 * manager and keeps the label index in step. getInstance makes one shared instance, and each
 * constructed tracker registers its own broadcast receiver.
 */
package tracker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.lambada.shared.apps.AppInstallUninstallReceiver;

import app.context.AppContext;
import app.core.CaptureWarningPatterns;
import app.core.Environment2;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import app.timing.TimedPair;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

public class PackageTracker {

    /**
     * Records by package name. This class adds entries through recordPackage and never removes
     * them; removed packages only become inactive.
     */
    @NonNull public final ConcurrentHashMap<PackageName, AppInfo> appInfos;
    /**
     * Maps a lowercased label to the packages carrying it. Each set is replaced by a fresh copy on
     * every change, never edited in place, so a set already read from the map does not change
     * under its reader.
     */
    @NonNull public final ConcurrentHashMap<String, Set<PackageName>> appsByLabel;
    /**
     * Copy-on-write set, so the handlers can iterate it while listeners are added or removed.
     */
    @NonNull public final CopyOnWriteArraySet<PackageListener> listeners;
    @NonNull public final LmbLogger notifier;
    @NonNull public final String tag;
    @NonNull public final ExceptionReporter logger;
    @NonNull public final PackageManager packageManager;
    @NonNull public final Environment2 preferences;

    /**
     * Guards fetching of the installed packages.
     * Usage:<pre>
     *     fetchLock.lock();
     *     try {
     * </pre> and <pre>
     *     } finally {
     *         fetchLock.unlock();
     * }</pre>
     */
    @NonNull public final ReentrantLock fetchLock = new ReentrantLock();
    /**
     * Set as soon as the installed list is obtained, before its entries are recorded, so it stays
     * true even if recording one of them throws.
     */
    public boolean fetched = false;

    /**
     * Returned by getInstaller when install source info exists but names no installing package.
     */
    @NonNull public static final PackageName unknownInstaller = new PackageName("UNKNOWN");

    /**
     * Installer packages considered trusted.
     */
    public static final HashSet<PackageName> trustedInstallers =
        new HashSet<>(Arrays.asList(
            // Google
            new PackageName("com.android.vending"),
            // Huawei
            new PackageName("com.huawei.appmarket"),
            // Samsung
            new PackageName("com.sec.android.app.samsungapps"),
            // Facebook
            new PackageName("com.facebook.system"),
            // Samsung
            new PackageName("com.samsung.android.app.watchmanager"),
            new PackageName("com.samsung.android.spay"),
            new PackageName("com.samsung.android.mfi"),
            // Huawei
            new PackageName("com.huawei.android.thememanager"),
            new PackageName("com.huawei.health")
        ));

    public static PackageTracker instance;

    /**
     * Lazily creates the shared tracker; synchronized so that concurrent first calls through here
     * build only one instance.
     */
    @NonNull
    public static synchronized PackageTracker getInstance(@NonNull AppContext app) {
        if (instance == null) {
            instance = new PackageTracker(app);
        }
        return instance;
    }

    /**
     * Stores a scan record and version on an existing record. For an unknown package it reports an
     * IllegalStateException to the exception reporter and returns null instead of throwing.
     */
    @Nullable
    public AppInfo setScanResult(@NonNull PackageName packageName, ScanRecord threatInfo,
                                 String version) throws IllegalStateException {
        AppInfo pi = getAppInfo(packageName);
        if (pi == null) {
            logger.handleException(new IllegalStateException(packageName.toString()));
            return null;
        }
        return pi.setThreatInfo(threatInfo).setVersion(version);
    }

    /**
     * Starts timing on a recorded package, which initTime does only while the record is
     * collecting. An unknown package is reported and gives null.
     */
    @Nullable
    public AppInfo initTiming(@NonNull PackageName packageName) {
        AppInfo ai = getAppInfo(packageName);
        if (ai == null) {
            logger.handleException(new IllegalStateException(packageName.toString()));
            return null;
        }
        return ai.initTime();
    }

    /**
     * Registers a broadcast receiver for package install/uninstall updates.
     *
     * @param app The application. Must not be null.
     */
    public void registerReceiver(@NonNull AppContext app) {

        AppInstallUninstallReceiver apkInstallReceiver = new AppInstallUninstallReceiver(this);
        apkInstallReceiver.register(app);

        notifier.info(tag, "Registered BR.");
    }

    /**
     * Resets a record from current package manager data: label and installer are looked up again,
     * flags come from pi, and timing, scan record and version are cleared, so a record never keeps
     * the scan result of an earlier install.
     */
    @NonNull
    public AppInfo updateAppInfo(@NonNull AppInfo ai, @Nullable PackageInfo pi,
                                 boolean collecting) {

        PackageName packageName = ai.getPackageName();
        ai.setCollecting(collecting)
                .setSourceName(getAppLabel(packageName))
                .updateFlags(pi)
                .setInstaller(getInstaller(packageName))
                .clearTime()
                .setThreatInfo(null)
                .setVersion(null);
        return ai;
    }

    @Nullable
    public String getAppLabel(@NonNull PackageName packageName) {

        try {
            // A missing package yields a null label, which indexLabel then ignores.
            ApplicationInfo info = packageManager.getApplicationInfo(packageName.toString(), 0);
            return info.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Nullable
    public PackageInfo getPackageInfo(@NonNull PackageName packageName, int flags) {

        try {
            // Any failure, not only a missing package, is logged and gives null; callers treat
            // null as having no package info.
            return packageManager.getPackageInfo(packageName.toString(), flags);
        } catch (Exception e) {
            notifier.error(tag,"Can't get package info: " + e);
            return null;
        }
    }

    public PackageTracker(@NonNull AppContext app, @NonNull LmbLogger notifier,
                          @NonNull ExceptionReporter logger, @NonNull Environment2 preferences) {

        this.notifier = notifier;
        this.tag = notifier.getTag(this);
        this.logger = logger;
        this.packageManager = app.getPackageManager();
        this.preferences = preferences;
        this.appInfos = new ConcurrentHashMap<>();
        this.appsByLabel = new ConcurrentHashMap<>();
        this.listeners = new CopyOnWriteArraySet<>();
        this.registerReceiver(app);
    }

    public PackageTracker(@NonNull AppContext app) {

        this(app, LmbLogger.getInstance(), ExceptionReporter.getInstance(),
                Environment2.requireInstance());
    }

    /**
     * Creates or refreshes the record for a package and keeps the label index in step. For an
     * existing record, the old label is read before updateAppInfo overwrites it. If it changed,
     * say from "Foo" to "Bar", the package is removed from "foo" and then added under "bar".
     */
    @NonNull
    public AppInfo recordPackage(@NonNull PackageName packageName,
                                 @Nullable PackageInfo pi, boolean collecting) {

        AppInfo ai = getAppInfo(packageName);

        if(ai == null) {
            ai = createAppInfo(packageName, pi, collecting);
        } else {
            String oldLabel = ai.getSourceName();
            ai = updateAppInfo(ai, pi, collecting);
            String newLabel = ai.getSourceName();
            // A null old label skips removal; a label that turns null removes the package, and
            // indexLabel below then does nothing.
            if (oldLabel != null && !oldLabel.equals( newLabel)) {
                removeFromLabelIndex(packageName, oldLabel);
            }
        }

        appInfos.put(packageName, ai);
        indexLabel(ai.getSourceName(), packageName);
        return ai;
    }

    /**
     * Adds a package under the lowercased label by building a new set rather than changing the
     * stored one. For "Maps" with two packages indexed in turn, the key "maps" ends up with a
     * two-element set, and adding the same package again changes nothing. Synchronized, like
     * removeFromLabelIndex, so their read-copy-write steps do not lose each other's updates.
     */
    public synchronized void indexLabel(@Nullable String label, @Nullable PackageName packageName) {

        if (label == null || packageName == null) {
            return;
        }

        String lowerCase = label.toLowerCase();

        if (appsByLabel.containsKey(lowerCase)) {

            Set<PackageName> labelEntry = appsByLabel.get(lowerCase);

            Set<PackageName> changedEntry;

            if (labelEntry != null) {
                changedEntry = new HashSet<>(labelEntry);
            } else {
                changedEntry = null;
            }

            if (changedEntry != null) {

                if (!changedEntry.contains(packageName)) {
                    changedEntry.add(packageName);
                }
            } else {
                changedEntry = new HashSet<>(Collections.singletonList(packageName));
            }

            appsByLabel.put(lowerCase, changedEntry);

        } else {
            appsByLabel.put(lowerCase, new HashSet<>(Collections.singletonList(packageName)));
        }
    }

    @NonNull
    public AppInfo createAppInfo(@NonNull PackageName packageName, @Nullable PackageInfo pi,
                                 boolean collecting) {
        return updateAppInfo(new AppInfo(packageName), pi, collecting);
    }

    /**
     * Removes a package from a label's set. When it is the last member, the whole key is dropped,
     * so the index holds no empty sets and getPackagesByLabel returns an empty set for that label.
     */
    public synchronized void removeFromLabelIndex(@NonNull PackageName packageName, @Nullable String label) {

        if (label == null) {
            return;
        }

        String lowerCase = label.toLowerCase();
        Set<PackageName> labelEntry = appsByLabel.get(lowerCase);

        if (labelEntry != null && labelEntry.contains(packageName)) {
            Set<PackageName> changedEntry = new HashSet<>(labelEntry);

            if (changedEntry.size() > 1) {
                changedEntry.remove(packageName);
                appsByLabel.put(lowerCase, changedEntry);
            } else {
                appsByLabel.remove(lowerCase);
            }
        }
    }

    public void addListener(@NonNull PackageListener listener) {
        Objects.requireNonNull(listener);
        listeners.add(listener);
    }

    /**
     * Reads the flag under fetchLock, so it waits for a fetch in progress to finish. The lock is
     * reentrant, which lets fetchInstalled call this while already holding it.
     */
    public boolean isFetched() {
        fetchLock.lock();
        try{
            return fetched;
        } finally {
            fetchLock.unlock();
        }
    }

    public void refresh() {
        fetchInstalled(false);
    }

    /**
     * Loads the installed packages into the records, at most once unless force is true. Holding
     * fetchLock for the whole load makes concurrent callers wait and then skip, because fetched is
     * already true. Packages are recorded with collecting false, so initTime starts no timing for
     * them. An exception is reported rather than thrown, and packages after it stay unrecorded.
     */
    @SuppressWarnings({"BooleanParameter", "ObjectAllocationInLoop"})
    public void fetchInstalled(boolean force) {

        notifier.verbose(tag, "Waiting for fetch lock...");
        fetchLock.lock();
        try {
            notifier.verbose(tag, "Got fetch lock.");

            if (!force && isFetched()) {
                notifier.verbose(tag, "Won't refetch.");
                return;
            }

            List<PackageInfo> packageInfos = packageManager.getInstalledPackages(131200);
            fetched = true;

            for (PackageInfo pkg : packageInfos) {
                recordPackage(new PackageName(pkg.packageName), pkg, false);
            }

        } catch (Exception e) {
            logger.handleException(e);
        } finally {
            fetchLock.unlock();
            notifier.verbose(tag, "Released fetch lock.");
        }
    }

    @Nullable
    public AppInfo getAppInfo(@NonNull PackageName p) {
        return appInfos.get(p);
    }


    /**
     * Returns the records of the active apps.
     */
    @NonNull
    public Set<AppInfo> getAppInfos() {
        // The set is new, but its records are the stored objects, so changes to them affect the
        // tracker.
        HashSet<AppInfo> ais = new HashSet<>();
        for (AppInfo ai : appInfos.values()) {
            if (ai.isActive()) {
                ais.add(ai);
            }
        }
        return ais;
    }


    /**
     * Same active filter as getAppInfos, returning names instead of records.
     */
    public Set<PackageName> getActivePackages() {
        HashSet<PackageName> packages = new HashSet<>();
        for (AppInfo encounter : appInfos.values()) {

            if (encounter.isActive()) {
                packages.add(encounter.getPackageName());
            }
        }

        return packages;
    }

    /**
     * Gets all the known app labels.
     *
     * @param includeUserApps If true, system apps are left out of the result.
     */
    @NonNull
    public Set<String> getLabels(boolean includeUserApps) {

        // Labels keep their original case here, unlike the index keys, so "Maps" and "maps" both
        // appear if two packages carry them.
        Set<String> labels = new HashSet<>();

        for (AppInfo ai : appInfos.values()) {
            if (!includeUserApps || !ai.isSystem()) {
                String label = ai.getSourceName();
                if (label != null) {
                    labels.add(label);
                }
            }
        }
        return labels;
    }


    @NonNull
    public Set<PackageName> getPackagesByLabel(@NonNull String label) {

        // Looks up by lowercased label, so any case matches, and returns a copy, so callers cannot
        // change the index.
        Set<PackageName> packages = appsByLabel.get( label.toLowerCase() );

        if (packages == null) {
            return Collections.emptySet();
        }
        return new HashSet<>(packages);
    }

    /**
     * A recorded package answers by its active flag; an unknown one counts as installed only when
     * the preferences report it as the current package.
     */
    public boolean isInstalled(@NonNull PackageName packageName) {

        AppInfo pi = getAppInfo(packageName);
        if (pi == null) {
            if (preferences.isCurrentPackage( packageName.toString() )) {
                return true;
            }
            return false;
        }
        return pi.isActive();
    }

    public boolean isTrusted(@NonNull PackageName installer) {
        // Exact package-name match against the fixed set above.
        return trustedInstallers.contains(installer);
    }

    /**
     * False for unknown packages as well as for recorded non-system ones.
     */
    public boolean isSystemApp(@NonNull PackageName packageName) {

        AppInfo pi = getAppInfo(packageName);
        if (pi == null) {
            return false;
        }
        return pi.isSystem();
    }

    /**
     * Returns the recorded app, or a new record if none exists, marked as inactive.
     */
    @SuppressWarnings({"BooleanParameter", "ObjectAllocationInParallelLoop"})
    @NonNull
    public AppInfo getOrCreateAppInfo(@NonNull PackageName packageName) {

        // A found record is deactivated in place in the map. A new record is returned without
        // being stored, so an unknown removed package stays out of appInfos.
        Objects.requireNonNull(packageName);
        AppInfo appInfo = appInfos.get(packageName);
        if (appInfo == null) {
            appInfo = new AppInfo(packageName);
        }
        appInfo.deactivate();
        return appInfo;
    }

    /**
     * Records an installed package and notifies the listeners.
     *
     * @param app Receiver context.
     * @param packageName Package name.
     * @param intent Received broadcast intent.
     * @param timing Package installation timing.
     */
    @SuppressWarnings("MethodWithMultipleReturnPoints")
    public void onPackageInstalled(@NonNull AppContext app, @NonNull PackageName packageName,
                                   @NonNull Intent intent, @NonNull TimedPair timing) {

        PackageInfo pi = getPackageInfo(packageName, 0);
        // Recording with collecting true lets a later initTiming start timing for this package.
        AppInfo ai = recordPackage(packageName, pi, true);

        for (PackageListener listener: listeners) {
            listener.onPackageAdded(app, packageName, ai, pi, timing);
        }
    }

    /**
     * Marks a removed package as inactive and notifies the listeners.
     *
     * @param app BroadcastReceiver context.
     * @param packageName received package name.
     * @param intent BroadcastReceiver.onReceive intent.
     * @param timing Package removal timing.
     */
    @SuppressWarnings("MethodWithMultipleReturnPoints")
    public void onPackageRemoved(@NonNull AppContext app, @NonNull PackageName packageName,
                                 @NonNull Intent intent, @NonNull TimedPair timing) {

        // Listeners get the stored record, now marked inactive, or an unstored inactive record
        // when the package was unknown.
        AppInfo ai = getOrCreateAppInfo(packageName);

        for (PackageListener listener: listeners) {
            listener.onPackageRemoved(app, packageName, ai, timing);
        }
    }

    /**
     * Call onPackageUpdated for the listeners.
     *
     * @param app BroadcastReceiver context.
     * @param packageName incoming package name.
     * @param intent BroadcastReceiver.onReceive intent.
     * @param timing Package update timing.
     */
    @SuppressWarnings("MethodWithMultipleReturnPoints")
    public void onPackageReplaced(@NonNull AppContext app, @NonNull PackageName packageName,
                                  @NonNull Intent intent, @NonNull TimedPair timing) {

        // Null when the package was not recorded before. A copy, since recordPackage updates the
        // stored record in place.
        AppInfo oldAppInfo = getAppInfo(packageName);
        oldAppInfo = oldAppInfo != null ? oldAppInfo.copy() : null;
        PackageInfo newPackageInfo = getPackageInfo(packageName, 0);
        AppInfo newRecord = recordPackage(packageName, newPackageInfo, true);

        // Listeners see the copy taken before the update and the refreshed stored record, whose
        // scan record and version updateAppInfo has cleared.
        for (PackageListener listener: listeners) {
            listener.onPackageUpdated(app, packageName, oldAppInfo, newRecord, newPackageInfo,
                    timing);
        }
    }

    /**
     * Returns the normalized app label and the label of the first service that requires the
     * accessibility bind permission. Both are null when the package info or application info
     * cannot be read; only serviceLabel is null when no such service is declared.
     */
    @NonNull
    public AppLabels getAppLabels(@NonNull PackageName packageName) {

        String generalAppLabel;
        String serviceLabel = null;
        PackageInfo packageInfo;
        ApplicationInfo appInfo;

        try {
            packageInfo = getPackageInfo(packageName, PackageManager.GET_SERVICES);

            if (packageInfo == null) {

                return new AppLabels(null, null);
            }

            // Throws NameNotFoundException if the package is gone since the previous lookup, and
            // the catch then returns empty labels.
            appInfo = packageManager.getApplicationInfo(
                    packageName.toString(), PackageManager.GET_META_DATA);

        } catch (Exception e) {
            logger.handleException(e);
            return new AppLabels(null, null);
        }

        // Get the application label
        generalAppLabel = CaptureWarningPatterns.normalize(packageManager.
                getApplicationLabel(appInfo).toString());

        // Use the label of the first accessibility service

        ServiceInfo[] serviceInfos = packageInfo.services;
        if ( serviceInfos != null ) {

            for (ServiceInfo serviceInfo : serviceInfos) {

                if (serviceInfo.permission != null &&
                        serviceInfo.permission.equals
                                (Manifest.permission.BIND_ACCESSIBILITY_SERVICE)) {
                    serviceLabel = serviceInfo.loadLabel(packageManager).toString();
                    break;
                }
            }
        }

        return new AppLabels(generalAppLabel, serviceLabel);
    }

    /**
     * Get installer package.
     */

    public PackageName getInstaller(@NonNull PackageName packageName) {

        // Below API level 30 the older installer-name call is used, and any failure gives null.
        // From API 30 on, the install source info is read. The result is the first non-null of the
        // originating, initiating and installing package, unknownInstaller when all three are
        // null, and null when the source info is null or the package is not found.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

            String installerPackage = null;

            try {
                installerPackage = packageManager.getInstallerPackageName(packageName.toString());
            } catch (Exception ignored) {}

            if (installerPackage != null) {
                return new PackageName(installerPackage);
            }
            return null;
        }

        String installingPackage = null;
        try {
            InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(packageName.toString());

            if (installSourceInfo == null){
                return null;
            }

            // Prefer the originating package, then the initiating one, then the installing one.

            installingPackage = installSourceInfo.getOriginatingPackageName();
            if (installingPackage != null) {

                return new PackageName(installingPackage);
            }

            installingPackage = installSourceInfo.getInitiatingPackageName();
            if (installingPackage != null) {

                return new PackageName(installingPackage);
            }

            installingPackage = installSourceInfo.getInstallingPackageName();
            if (installingPackage == null) {
                return unknownInstaller;
            }

        } catch (PackageManager.NameNotFoundException e) {
            logger.handleException(e);
        }


        // Null here only after NameNotFoundException, which has already been reported.
        if (installingPackage == null) {
            return null;
        }

        return new PackageName(installingPackage);
    }

    public void removeListener(@NonNull PackageListener listener) {
        Objects.requireNonNull(listener);
        listeners.remove(listener);
    }
}
