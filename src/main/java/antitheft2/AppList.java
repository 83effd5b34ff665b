/*
 * Keeps the set of locked package names, stored as keys of a private SharedPreferences file,
 * together with an in-memory set of AppDetails built from the installed apps, and decides whether
 * opening a package must show the unlock screen. One shared instance is created by init under
 * LOCK, and getInstance throws until then. Each setLocked call writes the preference, updates
 * lockedPackages and any matching AppDetails, then asks AppLockManager to re-evaluate its
 * services, so AppLockManager must exist before any lock state changes. Registered listeners are
 * told after launcher apps are added or a package is removed.
 */
package antitheft2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.SharedUtils;
import com.lantavia.applock.sdk.commands.AppDetails;
import com.lantavia.applock.sdk.commands.AppLockError;
import com.lantavia.applock.sdk.commands.BluetoothDevice;
import com.lantavia.applock.sdk.commands.LockMode;
import com.lantavia.applock.sdk.commands.UnlockType;
import com.lantavia.evrovio.sdk.core.EvroVioResponseError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.Pair;

import applock.engine.ApplockEngine;

public class AppList {
    /**
     * Set once by init; getInstance throws NotInitializedException while it is null.
     */
    public static AppList instance;

    /**
     * Guards singleton creation and every read or write of lockedPackages and appDetails in this
     * class.
     */
    public static final Object LOCK = new Object();
    public Context context;
    public PackageManager packageManager;
    /**
     * In-memory copy of the preference keys: a package is locked exactly when its name is a key,
     * so this set and the file stay in step.
     */
    public Set<String> lockedPackages;
    /**
     * Null until getAppDetails first runs; setLocked and unlockAll iterate it, which is why init
     * fills it before calling setLocked.
     */
    public Set<AppDetails> appDetails;

    public SharedPreferences lockedPrefs;
    /**
     * Not guarded by LOCK; null entries are tolerated and skipped by notifyListeners.
     */
    public List<AppListListener> listeners = new ArrayList<>();

    public interface AppListListener {
        void onChanged();
    }

    public AppList(Context context) {
        // The application context is kept so the long-lived singleton does not hold an Activity.
        this.context = context.getApplicationContext();
        lockedPrefs = this.context.getSharedPreferences("locked.xml", 0);
        packageManager = this.context.getPackageManager();
        // Mode 0 above is MODE_PRIVATE; the locked set is rebuilt from the stored keys, whose
        // values are never read.
        lockedPackages = new LinkedHashSet<>(lockedPrefs.getAll().keySet());
    }

    public static AppList getInstance() {
        if (instance == null) {
            throw new NotInitializedException("AppList wasn't initialized");
        }
        return instance;
    }

    /**
     * Idempotent: later calls return the existing instance and ignore the context passed in.
     */
    public static AppList init(final Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new AppList(context);
                instance.getAppDetails();
                // Forces TrustedDeviceStore.packageName to be unlocked; through setLocked this
                // also calls AppLockManager.getInstance(), so AppLockManager.init must create its
                // instance before it calls here.
                instance.setLocked(TrustedDeviceStore.packageName, false);
            }
            return instance;
        }
    }

    /**
     * Adds one AppDetails per launcher activity of the given package, taking the lock flag from
     * the current locked set; listeners are notified even when the query finds nothing.
     */
    public void addLauncherApps(String packageName) {
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launcherIntent.setPackage(packageName);

        List<ResolveInfo> appList = packageManager.queryIntentActivities(launcherIntent, 0);

        for (ResolveInfo resolveInfo : appList) {
            ApplicationInfo appInfo = resolveInfo.activityInfo.applicationInfo;
            AppDetails app = new AppDetails();
            app.setPackageName(appInfo.packageName);
            app.setLocked(isLocked(appInfo.packageName));
            synchronized (LOCK) {
                appDetails.add(app);
            }
        }
        notifyListeners();
    }

    /**
     * Removes every stored key in a single editor batch applied once, then clears the flag on
     * every AppDetails; it does not call updateServices or notify listeners.
     */
    public void unlockAll() {
        Set<String> packages = lockedPrefs.getAll().keySet();
        SharedPreferences.Editor editor = lockedPrefs.edit();
        for(String lockedPackage : packages){
            editor.remove(lockedPackage);
            synchronized (LOCK) {
                lockedPackages.remove(lockedPackage);
            }
        }
        editor.apply();
        synchronized (LOCK) {
            for (AppDetails app : appDetails) {
                app.setLocked(false);
            }
        }
    }

    /**
     * Builds the set once from the installed apps and afterwards returns the same set object that
     * setLocked and removePackage change under LOCK; apps installed later arrive only through
     * addLauncherApps.
     */
    public Set<AppDetails> getAppDetails() {
        if (appDetails == null) {
            appDetails = new LinkedHashSet<>();

            List<ApplicationInfo> appList = SharedUtils.getInstalledApps(context, true, true);
            for (ApplicationInfo appInfo : appList) {
                AppDetails app = new AppDetails();
                app.setPackageName(appInfo.packageName);
                app.setLocked(isLocked(appInfo.packageName));
                synchronized (LOCK) {
                    appDetails.add(app);
                }
            }
        }
        return appDetails;
    }

    public boolean hasLockedApps() {
        synchronized (LOCK) {
            return !lockedPackages.isEmpty();
        }
    }

    public boolean isTrustedWifiUnlock() {
        Pair<WifiInfo, EvroVioResponseError<AppLockError.SmartUnlockError>> wifiInfoResponse = AppLockApiKt.getCurrentWifiInfo();
        // The second element carries the error; only when it is null is the Wi-Fi info compared
        // with the trusted networks, and any error yields false.
        if(wifiInfoResponse.getSecond() == null){
            return AppLockManager.getInstance().isTrustedWifi(wifiInfoResponse.getFirst());
        }
        return false;
    }

    public boolean isLocked(String packageName) {
        synchronized (LOCK) {
            return lockedPackages.contains(packageName);
        }
    }

    /**
     * True only when Bluetooth is on, the permission is held and at least one returned device is
     * both connected and trusted.
     */
    public final boolean isTrustedBluetoothConnected() {
        AppLockManager lockManager = AppLockManager.getInstance();
        if (lockManager.isBluetoothEnabled() && lockManager.hasBluetoothPermission()) {
            List<BluetoothDevice> devices = lockManager.getBluetoothDevices();
            for (BluetoothDevice device : devices) {
                if (device.isConnected() && device.isTrusted()) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Marks the specified application as locked or unlocked
     *
     * @param packageName Package name of the application.
     */
    public void setLocked(String packageName, boolean locked) {
        // Locking stores the package as a key with true; unlocking removes the key, so the key set
        // always matches lockedPackages.
        if (locked) {
            lockedPrefs.edit().putBoolean(packageName, true).apply();
            synchronized (LOCK) {
                lockedPackages.add(packageName);
            }
        } else {
            lockedPrefs.edit().remove(packageName).apply();
            synchronized (LOCK) {
                lockedPackages.remove(packageName);
            }
        }
        // Updates every AppDetails entry with this package name, skipping entries whose name is
        // null.
        synchronized (LOCK) {
            for (AppDetails app : appDetails) {
                String currPackageName = app.getPackageName();
                if (currPackageName != null && currPackageName.equals(packageName)) {
                    app.setLocked(locked);
                }
            }
        }
        // Re-evaluates polling, so locking the first app can start the polling worker and
        // unlocking the last one stops it.
        AppLockManager.getInstance().updateServices("restart");
    }

    /**
     * @return true if the package needs unlock
     */
    public boolean checkUnlock(String packageName) {
        // Bypasses are tried in a fixed order: trusted Wi-Fi, trusted Bluetooth, then
        // until-screen-lock mode; each bypass records the unlock with its UnlockType before
        // returning false.
        boolean needsUnlock = isLocked(packageName);
        if (needsUnlock) {
            AppLockManager instance = AppLockManager.getInstance();
            // isTrustedWifiUnlock is evaluated before isSmartWifiEnabled, so the current Wi-Fi is
            // queried even when smart Wi-Fi is off.
            if (isTrustedWifiUnlock() && instance.isSmartWifiEnabled()) {
                ApplockEngine.onSuccessfulUnlock(packageName, UnlockType.TRUSTED_WIFI);
                return false;
            }

            if (instance.isTrustedDeviceSupported() &&
                instance.isSmartBluetoothEnabled() && isTrustedBluetoothConnected()) {
                ApplockEngine.onSuccessfulUnlock(packageName, UnlockType.TRUSTED_BLUETOOTH_DEVICE);
                return false;
            }

            if (instance.getLockMode() == LockMode.UNTIL_SCREEN_LOCK) {
                // A nonzero lastUnlockTime means an unlock is still in effect: with 0 the method
                // returns true and the lock screen is needed; with any other value the unlock is
                // recorded and false is returned.
                boolean unlocked = ApplockEngine.lastUnlockTime != 0L;
                if (unlocked) {
                    ApplockEngine.onSuccessfulUnlock(packageName, UnlockType.UNTIL_SCREEN_LOCK);
                }
                return !unlocked;
            }
        }
        // Unlocked packages return false without any check; locked packages in other lock modes
        // return true.
        return needsUnlock;
    }

    public void notifyListeners() {
        // Runs on the caller's thread and iterates the list without holding LOCK.
        for (AppListListener listener : listeners) {
            if (listener != null) {
                BDUtils.logDebugDebug("populate", "notify listeners(..)");
                listener.onChanged();
            }
        }
    }

    /**
     * @param packageName the package to be removed from the locked list
     */
    public void removePackage(String packageName) {
        // Unlocking first clears the stored key and re-evaluates services before the entry leaves
        // the set.
        setLocked(packageName, false);
        synchronized (LOCK) {
            for (Iterator<AppDetails> iterator =
                 appDetails.iterator(); iterator.hasNext(); ) {
                AppDetails item = iterator.next();
                String currPackageName = item.getPackageName();
                if (currPackageName != null && currPackageName.equals(packageName)) {
                    // Removal goes through the iterator so the set is not changed while the loop
                    // walks it.
                    iterator.remove();
                }
            }
        }
        notifyListeners();
    }
}
