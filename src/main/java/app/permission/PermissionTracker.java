/*
 * Keeps a per-package map of granted permissions and a set of packages holding SEND_SMS or
 * WRITE_SMS. refreshInstalledPackages fills the map once, addToPermissionList updates one package,
 * and syncPermissionStates compares the map with the system and reports changes to monitored
 * permissions to a listener. Each of these paths calls updateSmsPackage, so smsPackages follows
 * the map. cacheLock guards that set, permissionLock serializes syncs, and getInstance hands out a
 * single shared instance.
 */
package app.permission;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.core.Environment2;
import app.errors.ExceptionReporter;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.logging.LmbLogger;
import app.monitor.AppPermissionMonitor;
import app.rules.PackageFilter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;

public class PermissionTracker {
	/**
	 * syncPermissionStates clears this when no PackageManager is available, so the next
	 * getInstance call builds a new tracker.
	 */
	public static PermissionTracker instance;
	/**
	 * Taken with tryLock, so a second concurrent sync returns at once instead of waiting.
	 */
	public static final ReentrantLock permissionLock = new ReentrantLock();
	public static final Object cacheLock = new Object();

	/** Packages never flagged as SMS senders. */
	public static final Set<String> exemptPackages = new HashSet<String>(Arrays.asList(
		"com.samsung.android.geargplugin",
		"com.samsung.android.app.watchmanager",
		"com.sec.android.easyMover",
		"com.samsung.android.app.simplesharing",
		"com.samsung.android.neatplugin",
		"com.garmin.android.apps.connectmobile",
		"com.google.android.wearable.app",
		"com.samsung.android.waterplugin"
	));

	/**
	 * Maps a package name to its granted permission names and stays empty until a scan or
	 * addToPermissionList runs; a package whose requested list is null is never added.
	 */
	public final ConcurrentHashMap<String, HashSet<String>> permissionsByPackage = new ConcurrentHashMap<>();
	public final HashSet<String> smsPackages = new HashSet<>();
	public final ExceptionReporter logger;
	public final LmbLogger settings;
	public final String deviceId;
	public final PackageManager packageManager;
	public final Environment2 featureFlags;

	public PermissionTracker(AppContext context) {
		logger = ExceptionReporter.getInstance();
		settings = LmbLogger.getInstance();
		deviceId = settings.getTag(this);
		packageManager = context.getPackageManager();
		featureFlags = Environment2.getInstance();
	}

	public static synchronized PermissionTracker getInstance(@NonNull AppContext _appInstance) {
		if (instance == null) {
			instance = new PermissionTracker(_appInstance);
		}
		return instance;
	}

	public void addToPermissionList(AppContext appInstance, @NonNull String str) {
		if (appInstance == null) {
			logger.handleException(new Exception("addToPermissionList called with null context"));
			return;
		}
		final PackageManager packageManager = appInstance.getPackageManager();
		try {
			// GET_PERMISSIONS fills requestedPermissions and its flags; an unknown package name
			// throws, is reported, and leaves the map unchanged.
			final PackageInfo packageInfo = packageManager.getPackageInfo(str, PackageManager.GET_PERMISSIONS);
			final String[] arrayOfRequestedPermissions = packageInfo.requestedPermissions;
			if (arrayOfRequestedPermissions == null || arrayOfRequestedPermissions.length == 0) {
				return;
			}
			HashSet<String> currentPermissions = getGrantedPermissions(packageInfo, arrayOfRequestedPermissions);
			updateSmsPackage(str, currentPermissions);
			permissionsByPackage.put(str, currentPermissions);
		} catch (Exception exception) {
			logger.handleException(exception);
		}
	}

	public synchronized void refreshInstalledPackages() {
		// Runs at most once: any entry already in the map, including one added by
		// addToPermissionList, makes later calls skip the scan.
		if (packageManager == null || permissionsByPackage.size() != 0) {
			return;
		}
		for (final PackageInfo packageInfo : packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
			final String[] arrayOfRequestedPermissions = packageInfo.requestedPermissions;
			if (arrayOfRequestedPermissions == null) {
				continue;
			}
			HashSet<String> currentPermissions = getGrantedPermissions(
				packageInfo, arrayOfRequestedPermissions);
			updateSmsPackage(packageInfo.packageName, currentPermissions);
			permissionsByPackage.put(packageInfo.packageName, currentPermissions);
		}
	}

	public final HashSet<String> getGrantedPermissions(PackageInfo packageInfo, String[] arrayOfRequestedPermissions) {
		final HashSet<String> currentPermissions = new HashSet<String>();
		for (int i = 0; i < arrayOfRequestedPermissions.length; ++i) {
			final String s = arrayOfRequestedPermissions[i];
			PermissionInfo permissionInfo;
			// Permissions unknown to the system are skipped
			try {
				permissionInfo = packageManager.getPermissionInfo(s, 0);
			} catch (PackageManager.NameNotFoundException exception) {
				continue;
			}
			// Bit 2 is PackageInfo.REQUESTED_PERMISSION_GRANTED, so only permissions granted right
			// now are kept.
			boolean bool = (packageInfo.requestedPermissionsFlags[i] & 2) != 0;
			if (bool) {
				currentPermissions.add(s);
			}
		}
		return currentPermissions;
	}

	public Set<String> getPermissionsFor(String str) {
		// The first call triggers the full scan; a package not in the map gives null.
		refreshInstalledPackages();
		return permissionsByPackage.get(str);
	}

	public JSONArray getSmsPackagesJson() {
		synchronized (cacheLock) {
			if (smsPackages.size() == 0) {
				return null;
			}
			// Returns null rather than an empty array when no package qualifies; the array is
			// built inside the lock from the set's current contents.
			return new JSONArray(smsPackages);
		}
	}

	public void syncPermissionStates(AppPermissionMonitor permissionMonitor, PermissionTracker.PermissionListener permissionListener) {
		if (!permissionMonitor.isActive() || !featureFlags.isEnabled()) {
			return;
		}
		// When the monitor is inactive, the flag is off or another sync holds the lock, nothing
		// runs and onComplete is not called.
		if (!permissionLock.tryLock()) {
			return;
		}
		if (packageManager == null) {
			// This is the only path that calls onComplete, and the finally block releases the lock
			// even if the listener throws.
			instance = null;
			try {
				permissionListener.onComplete();
			} finally {
				permissionLock.unlock();
			}
			return;
		}
		try {
			for (final PackageInfo packageInfo : packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
				if (!permissionMonitor.isActive()) {
					break;
				}
				final String[] arrayOfRequestedPermissions = packageInfo.requestedPermissions;
				if (arrayOfRequestedPermissions == null) {
					continue;
				}
				final String packageName = packageInfo.packageName;
				final HashSet<String> permissions = permissionsByPackage.get(packageName);
				// Checking isActive per permission lets a deactivation stop the scan partway
				// through, leaving the remaining entries unchanged.
				for (int i = 0; i < arrayOfRequestedPermissions.length && permissionMonitor.isActive(); ++i) {
					final String permission = arrayOfRequestedPermissions[i];
					final boolean bool = (packageInfo.requestedPermissionsFlags[i] & 2) != 0;
					if (permissions != null) {
						// Example: a cached READ_SMS whose flag is now ungranted is removed and
						// reported with state 0, and a granted CAMERA missing from the set is
						// added with state 1. Packages absent from the map are never compared or
						// reported.
						if (permissions.contains(permission) || !bool) {
							if (permissions.contains(permission) && !bool) {
								permissions.remove(permission);
								if (featureFlags.isMonitoredPermission(permission)) {
									permissionListener.onEvent(
										new AppSnapshot(EventType.LMB_PERM_APP, packageName)
											.putValue(EventKey.STRING_PERMISSION, permission)
											.putValue(EventKey.INTEGER_STATE, 0)
									);
								}
							}
						} else {
							permissions.add(permission);
							if (featureFlags.isMonitoredPermission(permission)) {
								permissionListener.onEvent(
									new AppSnapshot(EventType.LMB_PERM_APP, packageName)
										.putValue(EventKey.STRING_PERMISSION, permission)
										.putValue(EventKey.INTEGER_STATE, 1)
								);
							}
						}
					}
				}
				// A package missing from the map passes null, which removes it from smsPackages.
				updateSmsPackage(packageName, permissions);
			}
		} finally {
			permissionLock.unlock();
		}
	}

	public final void updateSmsPackage(@NonNull String packageName, HashSet<String> permissionsSet) {
		Objects.requireNonNull(packageName);
		boolean bool = permissionsSet != null && (
			permissionsSet.contains("android.permission.SEND_SMS") ||
			permissionsSet.contains("android.permission.WRITE_SMS")
		);
		// This app's own package is never added to or removed from the set.
		if (featureFlags.isCurrentPackage(packageName)) {
			return;
		}
		if (bool) {
			synchronized (cacheLock) {
				// Excluded or exempt packages are never added, but losing the permission still
				// removes them.
				if (!PackageFilter.isExcluded(packageName) && !exemptPackages.contains(packageName)) {
					smsPackages.add(packageName);
				}
			}
		} else {
			synchronized (cacheLock) {
				smsPackages.remove(packageName);
			}
		}
	}

	/**
	 * Receives the grant and revoke events from syncPermissionStates, and onComplete when no
	 * PackageManager is available.
	 */
	public interface PermissionListener {
		void onComplete();
		void onEvent(AppSnapshot snapshot);
	}
}
