/*
 * Reports which packages hold notification-listener access by diffing the system's
 * enabled-listener list against notifiedPackages, the set already reported. setPermission is the
 * single entry point: it parses the secure setting into package names and dispatches an
 * LMB_PERM_NOTIFICATION_ACCESS snapshot for each newly seen or vanished package. It then persists
 * the set through savePreference when anything changed. When value is true the set is reloaded
 * from preferences under the same key passed to the superclass. Reads and changes of the set
 * inside the loops lock on the set object.
 */
package app.monitor;

import android.content.ContentResolver;
import android.provider.Settings;

import androidx.annotation.NonNull;

import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.logging.LmbLogger;
import app.rules.DetectionRules;
import tracker.AppInfo;
import tracker.PackageName;
import tracker.PackageTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NotificationAccessMonitor extends SpecialPermissionMonitor {
    public static NotificationAccessMonitor instance;
    public final LmbLogger logger;
    public final String logTag;
    /**
     * Holds the packages already reported as having access; a reload replaces the whole object, so
     * setPermission locks on whichever set is current at that moment.
     */
    public Set<String> notifiedPackages = new HashSet<>();

    public NotificationAccessMonitor(@NonNull LmbLogger logger) {
        super(new HashSet<>(Arrays.asList(EventType.LMB_PERM_NOTIFICATION_ACCESS)),
                "LAMBADA_NOTIFICATION_LISTENERS_KEY"
        );

        this.logger = logger;
        this.logTag = logger.getTag(this);
    }

    @NonNull
    public static synchronized NotificationAccessMonitor getInstance() {
        if (instance == null) {
            instance = new NotificationAccessMonitor(LmbLogger.getInstance());
        }

        return instance;
    }

    /**
     * Compares the packages in the enabled-listener setting with those already reported: newly
     * seen ones are dispatched with LEVEL_PARTIAL, and ones that disappeared with LEVEL_FULL.
     */
    @Override
    public void setPermission(boolean value) {
        boolean changed = false;

        if (value) {
            // The set is reloaded only when value is true; with false, the in-memory set left by
            // earlier calls is diffed instead.
            this.notifiedPackages = this.getPreferences().getStringSet("LAMBADA_NOTIFICATION_LISTENERS_KEY", new HashSet<>());
        }

        if (this.getContext() == null || this.isActive() == false) {
            return;
        }

        ContentResolver cr = this.getContentResolver2();
        String flat = Settings.Secure.getString(cr, "enabled_notification_listeners");
        List<String> packageNames = new ArrayList<>();

        // The setting holds colon-separated component names; keep the package part of each.
        if (flat != null && flat.length() > 0) {
            // Example: "com.a/com.a.Svc:com.b/.L" yields com.a and com.b; an entry without "/"
            // keeps its whole text as the package.
            String[] names = flat.split(":");

            for (String name : names) {
                if (name.isEmpty()) {
                    continue;
                }

                String[] names2 = name.split("/");
                String pkgName = names2[0];

                if (pkgName == null || pkgName.isEmpty()) {
                    continue;
                }

                packageNames.add(pkgName);
            }
        }

        for (String pkgName : packageNames) {
            // Returning here skips savePreference, so packages added to the set so far on this
            // call are not persisted.
            if (this.isActive() == false) {
                return;
            }

            boolean present = false;

            // The check and the add share one lock, so each package is reported once; a package
            // listed twice in the setting finds present true the second time and gets no second
            // event.
            synchronized (this.notifiedPackages) {
                present = this.notifiedPackages.contains(pkgName);

                if (present == false) {
                    this.notifiedPackages.add(pkgName);
                }
            }

            if (!present) {
                AppSnapshot event = new AppSnapshot(EventType.LMB_PERM_NOTIFICATION_ACCESS, pkgName, value);
                event.putValue(EventKey.INTEGER_ACTION, DetectionRules.LEVEL_PARTIAL);
                AccessibilityServicesMonitor servicesMonitor = AccessibilityServicesMonitor.getInstance();
                event.putValue(EventKey.BOOLEAN_HAS_ACCESSIBILITY_ENABLED, servicesMonitor.isServiceEnabled(pkgName));

                PackageTracker helper = PackageTracker.getInstance(this.getContext());
                AppInfo info = helper.getAppInfo(new PackageName(pkgName));

                if (info != null) {
                    event.putValue(EventKey.LONG_FIRST_RUN_TIME, info.getTime());
                }

                this.dispatchEvent(event);
                changed = true;
            }
        }

        synchronized (this.notifiedPackages) {
            // Removal goes through the iterator while the lock is held, so the set can shrink
            // during the walk without a ConcurrentModificationException.
            for (Iterator<String> iterator = this.notifiedPackages.iterator(); iterator.hasNext(); ) {
                if (this.isActive() == false) {
                    return;
                }

                String pkgName = iterator.next();

                if (packageNames.contains(pkgName) == false) {
                    iterator.remove();
                    PackageEventMonitor pem = PackageEventMonitor.getInstance();

                    // A vanished package that is no longer installed is dropped without an event,
                    // yet it still counts as a change, so the smaller set is saved.
                    if (pem.isPackageInstalled(pkgName)) {
                        AppSnapshot event = new AppSnapshot(EventType.LMB_PERM_NOTIFICATION_ACCESS, pkgName, value);
                        event.putValue(EventKey.INTEGER_ACTION, DetectionRules.LEVEL_FULL);
                        AccessibilityServicesMonitor tmp = AccessibilityServicesMonitor.getInstance();
                        event.putValue(EventKey.BOOLEAN_HAS_ACCESSIBILITY_ENABLED, tmp.isServiceEnabled(pkgName));

                        PackageTracker helper = PackageTracker.getInstance(this.getContext());
                        AppInfo info = helper.getAppInfo(new PackageName(pkgName));

                        if (info != null) {
                            event.putValue(EventKey.LONG_FIRST_RUN_TIME, info.getTime());
                        }

                        this.dispatchEvent(event);
                    }

                    changed = true;
                }
            }
        }

        if (changed) {
            this.savePreference(this.notifiedPackages);
        }
    }
}
