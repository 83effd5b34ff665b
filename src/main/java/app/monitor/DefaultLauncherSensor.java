/*
 * Finds the home-screen app by resolving a MAIN/HOME intent and reports a change as
 * LMB_PERM_DEFAULT_LAUNCHER, carrying the previous package. setPermission compares the resolved
 * package with storedLauncherPackage, which is reloaded from preferences when now is true, then
 * dispatches and saves. updateLifecycle refreshes currentLauncherPackage before delegating, and
 * isDefaultLauncher compares against that cached value. queryDefaultLauncher falls back to
 * lastKnownLauncher when the resolver returns "android" or an empty name.
 */
package app.monitor;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.HashSet;

import app.context.AppContext;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;

public class DefaultLauncherSensor extends SpecialPermissionMonitor {

    /**
     * Refreshed on each updateLifecycle; it can be null when no activity info was resolved.
     */
    public String currentLauncherPackage = "";
    public String storedLauncherPackage = "";
    /**
     * Stays null until the first query that returns activity info.
     */
    public String lastKnownLauncher = null;

    public static DefaultLauncherSensor instance;

    public DefaultLauncherSensor() {
        super(
                new HashSet<>(
                        Arrays.asList(
                                EventType.LMB_PERM_DEFAULT_LAUNCHER)),
                "LAMBADA_DEFAULT_LAUNCHER_KEY");
    }

    @NonNull
    public static synchronized DefaultLauncherSensor getInstance() {
        if (instance == null) instance = new DefaultLauncherSensor();
        return instance;
    }

    @Override
    public void setPermission(
            boolean now
    ) {
        if (now) storedLauncherPackage = getPreferences().getString("LAMBADA_DEFAULT_LAUNCHER_KEY", "");
        // The preference reload above happens even while inactive; the comparison and dispatch
        // happen only while active.
        if (isActive()) {
            String packageName = queryDefaultLauncher(getContext());
            if (!storedLauncherPackage.equals(packageName)) {
                dispatchEvent(new AppSnapshot(EventType.LMB_PERM_DEFAULT_LAUNCHER, packageName, now)
                        .putValue(EventKey.STRING_OLD_VALUE, storedLauncherPackage));
                storedLauncherPackage = packageName;
                savePreference(packageName);
            }
        }
    }

    public String queryDefaultLauncher(AppContext appContext) {
        if (appContext == null) return "";
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Flags of 0 ask the package manager for the single activity that best matches the home
        // intent.
        final ResolveInfo res = appContext.getPackageManager().resolveActivity(intent, 0);
        if (res == null) return "";
        final ActivityInfo activityInfo = res.activityInfo;
        if (activityInfo != null) {
            String packageName = activityInfo.packageName;
            // The first result is accepted as-is, even "android", because there is nothing to fall
            // back to yet. Trace: "android" is stored and returned; then "L" replaces it; a later
            // "android" returns "L".
            if (lastKnownLauncher == null) {
                lastKnownLauncher = packageName;
                return packageName;
            }
            // Keep the last known launcher when the query yields "android" or an empty name.
            if (!packageName.equals("android") && !packageName.equals("")) {
                lastKnownLauncher = packageName;
                return packageName;
            } else return lastKnownLauncher;
        }
        // Null when activity info is missing, unlike "" for a missing context or no match.
        return null;
    }

    public boolean isDefaultLauncher(String packageName) {
        if (packageName == null) return false;
        return packageName.equals(currentLauncherPackage);
    }

    @Override
    public void updateLifecycle(
            @NonNull AppContext appContext
    ) {
        // Refreshed before delegating, so isDefaultLauncher uses the latest resolution.
        currentLauncherPackage = queryDefaultLauncher(appContext);
        super.updateLifecycle(appContext);
    }
}
