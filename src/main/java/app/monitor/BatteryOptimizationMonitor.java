/*
 * Tracks which installed apps are exempt from battery optimization and emits an event when an app
 * is first seen exempt or its exemption changes. The last known state per package lives in
 * ignoredPackages. scanApps checks each installed package against that map, dispatches a snapshot
 * for each difference, and saves the names of the exempt packages through savePreference when
 * anything was reported. setPermission is the entry point: it returns without scanning under
 * memory pressure, and otherwise passes its flag on as forceSend, which also reloads the saved
 * exempt names before the scan.
 */
package app.monitor;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import app.core.Environment2;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.rules.PackageFilter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BatteryOptimizationMonitor extends SpecialPermissionMonitor {
    public static BatteryOptimizationMonitor instance;
    /**
     * Maps a package name to whether it was last seen ignoring battery optimizations. Whether a
     * key is present decides whether scanApps treats the package as first seen or checks it for a
     * change.
     */
    public final Map<String, Boolean> ignoredPackages = new HashMap<>();

    public BatteryOptimizationMonitor() {
        super(
                new HashSet<>(Arrays.asList(EventType.LMB_PERM_IGNORE_BATTERY_OPTIMIZATIONS)),
                "LAMBADA_BATTERY_USAGE_KEY"
        );
    }

    /**
     * Creates a new instance of the class or returns an already
     * existing one. The single instances is created in a thread
     * safe manner in case the instance does not already exist
     *
     * @return the {@link BatteryOptimizationMonitor} singleton instance
     */
    @NonNull
    public static synchronized BatteryOptimizationMonitor getInstance() {
        if(instance == null) {
            instance = new BatteryOptimizationMonitor();
        }

        return instance;
    }

    @Override
    public void setPermission(boolean permission) {
        final Environment2 environment2 = Environment2.requireInstance();

        // Under memory pressure the call returns without scanning. Nothing here retries it; the
        // next setPermission call scans again.
        if (environment2.checkMemoryPressure()) {
            return;
        }

        scanApps(permission);
    }

    public void scanApps(boolean forceSend) {
        if (forceSend) {
            // Saved names are put into the map as true, so apps that were exempt at the last save
            // count as already seen and are reported only if their state has changed. The key is
            // the one given to the superclass constructor.
            final Set<String> cleanIgnoredPackages = getPreferences().getStringSet("LAMBADA_BATTERY_USAGE_KEY", new HashSet<>());

            if (cleanIgnoredPackages.size() > 0) {
                for (String ignoredPackage : cleanIgnoredPackages) {
                    ignoredPackages.put(ignoredPackage, true);
                }
            }
        }

        // The active check comes after the reload, so the map is seeded even when no scan follows.
        if (!isActive()) {
            return;
        }

        final PowerManager powerManager = getContext().getSystemService(PowerManager.class);
        final PackageManager pm = getContext().getPackageManager();
        boolean ignore;
        boolean updated = false;

        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            // This is checked again for every app, so deactivation stops the scan part way.
            // Returning here skips the save below, even if map entries were already updated.
            if (!isActive()) {
                return;
            }

            // Excluded packages are neither recorded in the map nor reported.
            if (PackageFilter.isExcluded(app.packageName)) {
                continue;
            }

            ignore = powerManager.isIgnoringBatteryOptimizations(app.packageName);

            if (!ignoredPackages.containsKey(app.packageName)) {
                // Every first-seen package is recorded, but only an exempt one is reported; a
                // non-exempt one is stored as false without any event.
                ignoredPackages.put(app.packageName, ignore);

                // a newly seen package is only reported when it ignores battery optimizations
                if (!ignore) {
                    continue;
                }

                // The first-seen event carries only INTEGER_STATE 1, without the
                // STRING_PACKAGE_NAME value that the change event adds.
                dispatchEvent(new AppSnapshot(EventType.LMB_PERM_IGNORE_BATTERY_OPTIMIZATIONS, app.packageName, forceSend)
                        .putValue(EventKey.INTEGER_STATE, 1));
            } else {
                Boolean ignoring = ignoredPackages.get(app.packageName);
                // If the stored state equals the current one, there is nothing to report and
                // updated stays unchanged.
                if (ignoring == null || ignoring == ignore) {
                    continue;
                }

                ignoredPackages.put(app.packageName, ignore);

                // Example: a package stored as true now returns false from
                // isIgnoringBatteryOptimizations, so the map becomes false and the event carries
                // state 0.
                dispatchEvent(new AppSnapshot(EventType.LMB_PERM_IGNORE_BATTERY_OPTIMIZATIONS, app.packageName, forceSend)
                        .putValue(EventKey.STRING_PACKAGE_NAME, app.packageName)
                        .putValue(EventKey.INTEGER_STATE, ignore ? 1 : 0));
            }

            // This is reached only after a dispatch, so updated means at least one event was sent
            // in this scan.
            updated = true;
        }

        if (updated) {
            // Only true entries are saved. A package that stops being exempt drops out of the
            // saved set, so after a fresh instance reloads that set, the package is unseen again
            // and is recorded silently while it stays non-exempt.
            final Set<String> dataForSaving = new HashSet<>();
            Boolean isIgnoring;

            for (String ignoredPackage : ignoredPackages.keySet()) {
                isIgnoring = ignoredPackages.get(ignoredPackage);

                if (isIgnoring != null) {
                    if (isIgnoring) {
                        dataForSaving.add(ignoredPackage);
                    }
                }
            }

            savePreference(dataForSaving);
        }
    }
}
