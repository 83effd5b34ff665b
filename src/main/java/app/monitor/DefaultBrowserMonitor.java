/*
 * Finds the package that resolves a plain http view intent by default and dispatches an event when
 * it differs from the last known one, with the previous package as the old value. The last value
 * is held in browserPackage and saved through savePreference. setPermission reloads it from
 * preferences when its flag is true, then compares and updates it.
 */
package app.monitor;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.context.AppContext;

import java.util.Arrays;
import java.util.HashSet;

public class DefaultBrowserMonitor extends SpecialPermissionMonitor {
    public static DefaultBrowserMonitor instance;
    /**
     * Without a reload from preferences, the first comparison in setPermission uses this initial
     * value.
     */
    public String browserPackage = "";

    public DefaultBrowserMonitor() {
        super(new HashSet<>(Arrays.asList(EventType.LMB_PERM_DEFAULT_BROWSER)), "LAMBADA_DEFAULT_BROWSER_KEY");
    }

    /**
     * Creates a new instance of the class or returns an already
     * existing one. The single instances is created in a thread
     * safe manner in case the instance does not already exist
     *
     * @return the {@link DefaultBrowserMonitor} singleton instance
     */
    @NonNull
    public synchronized static DefaultBrowserMonitor getInstance() {
        if (instance == null) {
            instance = new DefaultBrowserMonitor();
        }

        return instance;
    }

    @Override
    public void setPermission(boolean permission) {
        if (permission) {
            browserPackage = getPreferences().getString("LAMBADA_DEFAULT_BROWSER_KEY", "");
        }

        final String defaultBrowserPackageName = resolveDefaultBrowser(getContext());

        // The browser is resolved even when inactive, but the event, the field update and the save
        // happen only when active. A change seen while inactive is therefore reported once the
        // monitor is active.
        if (isActive() && !browserPackage.equals(defaultBrowserPackageName)) {
            dispatchEvent(new AppSnapshot(EventType.LMB_PERM_DEFAULT_BROWSER, defaultBrowserPackageName, permission)
                    .putValue(EventKey.STRING_OLD_VALUE, browserPackage));
            browserPackage = defaultBrowserPackageName;
            savePreference(defaultBrowserPackageName);
        }
    }

    @NonNull
    public final String resolveDefaultBrowser(AppContext context) {
        // With no context, no resolution is attempted.
        if (context == null) {
            return "";
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        // MATCH_DEFAULT_ONLY limits matches to activities declaring the default category, as an
        // implicit VIEW intent would need.
        final ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
        );

        // Both the match and its activity info are checked, and either missing yields the same
        // result as no context.
        if (resolveInfo != null && resolveInfo.activityInfo != null) {
            return resolveInfo.activityInfo.packageName;
        }

        return "";
    }
}
