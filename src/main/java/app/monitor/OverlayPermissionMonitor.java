/*
 * Tracks installed packages that request SYSTEM_ALERT_WINDOW and reports an LMB_PERM_OVERLAY event
 * whenever the app-op's verdict for one of them changes. onSessionEnd refreshes the
 * PackageTracker, builds an entry for each matching active package, fills in each granted state
 * and then registers as a PackageListener. Added or updated packages are appended with granted
 * false, and removed packages are dropped. disableRecreate checks every known entry against
 * AppOpsManager again and reports only the changes. The entry list is shared with those callbacks
 * and is guarded by one ReentrantLock. onSessionStart unregisters the listener and leaves the list
 * as it is.
 */
package app.monitor;

import android.app.AppOpsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.logging.LmbLogger;
import app.timing.TimedPair;
import tracker.AppInfo;
import tracker.PackageListener;
import tracker.PackageName;
import tracker.PackageTracker;

public class OverlayPermissionMonitor extends BaseFeature implements PackageListener {
    private static OverlayPermissionMonitor instance;
    /**
     * Guards overlayEntries and the granted values inside it. containsPackage, removeEntry and
     * refreshGrantedStates do not lock, so their callers hold it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Replaced as a whole in onSessionEnd, so the reference itself is read only while the lock is
     * held.
     */
    private List<OverlayEntry> overlayEntries = new ArrayList<>();

    private PackageTracker packageRegistry;

    private final ExceptionReporter logger13 = ExceptionReporter.getInstance();
    private final LmbLogger tagHelper = LmbLogger.getInstance();
    private final String tag3 = tagHelper.getTag(this);
    /**
     * Looked up once, when the monitor is constructed, not at each use.
     */
    private final AppContext appContext = AppContext.requireInstance();

    /**
     * One row per overlay-requesting package. granted is null when the last check could not
     * decide. refreshAllEntries and hasOverlayPermission skip such rows, so only
     * refreshGrantedStates, in onSessionEnd, can give them a value again.
     */
    public static class OverlayEntry {
        final String packageLabel;
        final PackageName packageName;
        final int uid;
        private final int targetSdk;
        Boolean granted;

        public OverlayEntry(String packageLabel,
                     PackageName packageName,
                     int uid,
                     int targetSdk,
                     Boolean granted
        ) {
            this.packageLabel = packageLabel;
            this.packageName = packageName;
            this.uid = uid;
            this.targetSdk = targetSdk;
            this.granted = granted;
        }

        public void setGranted(Boolean granted) {
            this.granted = granted;
        }

        @NonNull
        @Override
        public String toString() {
            // Delegates to Object.toString, so the result shows the class name and hash, not the
            // fields.
            return super.toString();
        }
    }

    public OverlayPermissionMonitor() {
        super(new HashSet<>(Arrays.asList(
                EventType.LMB_PERM_OVERLAY
        )));
    }

    @NonNull
    public static synchronized OverlayPermissionMonitor getInstance() {
        if (instance == null)
            instance = new OverlayPermissionMonitor();

        return instance;
    }

    /**
     * Filters the package through three exits (no PackageInfo, no overlay request, no
     * ApplicationInfo) before it takes the lock. The label comes from AppInfo.getSourceName, while
     * buildEntries uses the registry's appLabel.
     */
    private void addPackageEntry(
            @NonNull PackageName packageName,
            @NonNull AppInfo info
    ) {
        // Uses the same flags value, 4224, as buildEntries, so both paths read
        // requestedPermissions in the same way.
        PackageInfo pi = packageRegistry.getPackageInfo(packageName, 4224);
        if (pi == null) {
            return;
        }

        if (!requestsOverlayPermission(pi)) {
            return;
        }

        final String sourceName = info.getSourceName();
        final ApplicationInfo applicationInfo = pi.applicationInfo;

        if (applicationInfo == null) {
            return;
        }

        lock.lock();

        try {
            // Keeps at most one row per package. An update for a package already listed leaves its
            // row, including granted, unchanged.
            if (!containsPackage(packageName, overlayEntries)) {
                // New rows start as not granted, so the first recheck that finds the op allowed
                // reports state 1.
                overlayEntries.add(new OverlayEntry(
                        sourceName,
                        packageName,
                        applicationInfo.uid,
                        applicationInfo.targetSdkVersion,
                        false
                ));
            }
        } catch (Exception e) {
            logger13.handleException(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void disableRecreate() {
        refreshAllEntries();
    }

    /**
     * Example: a row holds granted false and the op is now MODE_ALLOWED. checkOverlayPermission
     * returns true, one event with INTEGER_STATE 1 is sent and the row becomes true. A second call
     * with no change sends nothing.
     */
    private void refreshAllEntries() {
        lock.lock();
        try {
            final AppOpsManager manager = appContext.getAppOpsManager();

            for (OverlayEntry entry : overlayEntries) {
                if (entry.granted == null) {
                    continue;
                }

                Boolean nowGranted = checkOverlayPermission(entry, manager);

                // An undecided check keeps the earlier value and sends no event.
                if (nowGranted == null) {
                    continue;
                }

                if (entry.granted.booleanValue() != nowGranted.booleanValue()) {
                    // The event is sent before the row is updated, and dispatchEvent runs while
                    // the lock is still held.
                    reportOverlayState(entry.packageName, entry.packageLabel, nowGranted);
                    entry.setGranted(nowGranted);
                }
            }
        } catch (Exception e) {
            logger13.handleException(e);
        } finally {
            lock.unlock();
        }
    }

    private void reportOverlayState(
            @NonNull PackageName packageName,
            String packageLabel,
            boolean state
    ) {
        // Maps the verdict to 1 or 0. INTEGER_TYPE is the constant 2 for every overlay event built
        // here.
        int intState = state ? 1 : 0;
        final AppSnapshot event = new AppSnapshot(
                EventType.LMB_PERM_OVERLAY,
                packageName.toString()
        )
                .putValue(EventKey.STRING_APPLICATION_LABEL, packageLabel)
                .putValue(EventKey.INTEGER_STATE, intState)
                .putValue(EventKey.INTEGER_TYPE, 2);

        dispatchEvent(event);
    }

    /**
     * Builds a fresh list with no duplicate check, so the input Set is what keeps packages unique.
     * Each row starts with granted false until refreshGrantedStates replaces it.
     */
    private List<OverlayEntry> buildEntries(Set<PackageName> packages) {
        List<OverlayEntry> result = new ArrayList<>();
        for (PackageName packageName : packages) {
            PackageInfo pi = packageRegistry.getPackageInfo(packageName, 4224);
            if (pi == null) {
                continue;
            }

            ApplicationInfo applicationInfo = pi.applicationInfo;
            if (applicationInfo == null) {
                continue;
            }

            if (!requestsOverlayPermission(pi)) {
                continue;
            }

            OverlayEntry ppInfo = new OverlayEntry(
                    packageRegistry.getAppLabels(packageName).appLabel,
                    packageName,
                    applicationInfo.uid,
                    applicationInfo.targetSdkVersion,
                    false
            );
            result.add(ppInfo);
        }
        return result;
    }

    /**
     * Looks for an exact match of the permission name. A null or empty request array gives false,
     * and TextUtils.equals tolerates null elements.
     */
    public static boolean requestsOverlayPermission(@NonNull PackageInfo pi) {
        if (pi.requestedPermissions == null || pi.requestedPermissions.length == 0)
            return false;

        for (String requestedPermission : pi.requestedPermissions) {
            if (TextUtils.equals(
                    requestedPermission,
                    "android.permission.SYSTEM_ALERT_WINDOW"
            )) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a tri-state verdict. MODE_ALLOWED gives true. MODE_DEFAULT gives true only for apps
     * targeting below M (API 23), and false otherwise. Every other mode gives false. If the check
     * throws, the result is null up to Q (API 29) and false on later releases.
     */
    @Nullable
    public static Boolean checkOverlayPermission(
            OverlayEntry entry,
            AppOpsManager manager
    ) {
        try {
            int status = manager.checkOpNoThrow(
                    AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                    entry.uid,
                    entry.packageName.toString()
            );

            if (status != AppOpsManager.MODE_ALLOWED) {
                if (status != AppOpsManager.MODE_DEFAULT ||
                        entry.targetSdk >= Build.VERSION_CODES.M) {
                    return false;
                }
            }

            return true;
        } catch (Throwable throwable) {
            // up to Android 10 a failed check leaves the state unknown
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                return null;
            }
        }

        // Reached only when the check threw on a release newer than Q.
        return false;
    }

    /**
     * True only when a row for the package exists and holds TRUE. Both null and false count as
     * false, and an exception is reported and also gives false.
     */
    public boolean hasOverlayPermission(@NonNull PackageName packageName) {
        lock.lock();

        try {
            if (overlayEntries.isEmpty())
                return false;

            for (OverlayEntry packageInfo : overlayEntries) {
                if (packageInfo.granted == null) {
                    continue;
                }

                // Null values were skipped just above, so auto-unboxing granted here cannot throw.
                if (packageInfo.packageName.equals(packageName) &&
                        packageInfo.granted
                ) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger13.handleException(e);
        } finally {
            lock.unlock();
        }
        return false;
    }

    /**
     * Does no locking itself; its caller, onSessionEnd, holds the lock. It stores each result as
     * is, null included, and skips packages the registry no longer knows, which keeps their
     * initial false.
     */
    private void refreshGrantedStates() {
        final AppOpsManager manager = appContext.getAppOpsManager();

        try {
            for (OverlayEntry entry : overlayEntries) {
                final AppInfo info = packageRegistry.getAppInfo(entry.packageName);
                if (info == null) {
                    continue;
                }

                entry.granted = checkOverlayPermission(entry, manager);
            }
        } catch (Exception e) {
            logger13.handleException(e);
        }
    }

    /**
     * A linear scan by package name that passes over null rows.
     */
    private boolean containsPackage(
            @NonNull PackageName appInfo,
            @NonNull List<OverlayEntry> list
    ) {
        for (OverlayEntry packageInfo : list) {
            if (packageInfo == null) continue;

            if (packageInfo.packageName.equals(appInfo))
                return true;
        }
        return false;
    }

    /**
     * Removes matches through the iterator, so deleting during the loop does not throw
     * ConcurrentModificationException. It matches on the AppInfo's package name.
     */
    private void removeEntry(AppInfo appInfo, List<OverlayEntry> list) {
        final Iterator<OverlayEntry> iterator = list.iterator();
        final PackageName packageName = appInfo.getPackageName();
        while (iterator.hasNext()) {
            if (iterator.next().packageName.equals(packageName)) {
                iterator.remove();
            }
        }
    }

    @Override
    public void onPackageRemoved(
            @NonNull AppContext context,
            @NonNull PackageName packageName,
            @NonNull AppInfo info,
            @NonNull TimedPair timed
    ) {
        lock.lock();
        try {
            removeEntry(info, overlayEntries);
        } catch (Exception e) {
            logger13.handleException(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onPackageUpdated(
            @NonNull AppContext context,
            @NonNull PackageName packageName,
            AppInfo oldInfo,
            @NonNull AppInfo newInfo,
            @Nullable PackageInfo systemInfo,
            @NonNull TimedPair timed
    ) {
        // Adds a row only when the package is not yet listed.
        addPackageEntry(packageName, newInfo);
    }

    @Override
    public void onSessionStart(AppContext context) {
        // Stops the package callbacks. The entries and their states stay as they were.
        final PackageTracker service = PackageTracker.getInstance(context);
        service.removeListener(this);
    }

    @Override
    public void onPackageAdded(
            @NonNull AppContext context,
            @NonNull PackageName packageName,
            @NonNull AppInfo info,
            @Nullable PackageInfo systemInfo,
            @NonNull TimedPair timed
    ) {
        addPackageEntry(packageName, info);
    }

    @Override
    public void onSessionEnd(AppContext context) {
        tagHelper.debug(tag3, "onServiceCreate");

        // packageRegistry must be set before any listener callback reaches addPackageEntry.
        // refresh runs before getActivePackages so the set is current.
        packageRegistry = PackageTracker.getInstance(context);
        packageRegistry.refresh();

        Set<PackageName> allPackages = packageRegistry.getActivePackages();

        lock.lock();
        try {
            // Replacing the list drops every earlier row and its state.
            overlayEntries = buildEntries(allPackages);
            refreshGrantedStates();
        } catch (Exception e) {
            logger13.handleException(e);
        } finally {
            lock.unlock();
        }

        // Registered last, so a package added during the rebuild cannot be lost when the list is
        // replaced above.
        packageRegistry.addListener(this);
    }
}
