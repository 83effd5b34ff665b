package app.util;

import androidx.annotation.NonNull;

import app.core.EntityExtractor;

import app.context.AppContext;

import notification.NotificationInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class KnownRcsApps {
	public static KnownRcsApps instance;
	/**
	 * Used when nothing has been saved yet.
	 */
	public static final Set<String> defaultApps = new HashSet<>(Arrays.asList("com.samsung.android.messaging", "com.google.android.apps.messaging"));

	public Set<String> knownApps;
	public long lastUpdated;
	public final Object lock;

	public static synchronized KnownRcsApps getInstance() {
		if (instance == null) {
			instance = new KnownRcsApps();
		}

		return instance;
	}

	public KnownRcsApps() {
		lock = new Object();

		final var context = AppContext.requireInstance();
		final var preferences = context.getPreferences("scam_alert_rcs_apps_shared_pref");
		// The constructor is unsynchronized, but only getInstance calls it, under the class lock.
		updateApps(preferences.getStringSet("SCAM_ALERT_KNOWN_RCS_APPS", defaultApps));
	}

	public long getLastUpdated() {
		synchronized (lock) {
			return lastUpdated;
		}
	}

	public boolean isKnownRcsApp(@NonNull String packageName) {
		synchronized (lock) {
			return knownApps.contains(packageName);
		}
	}

	public boolean isRcsMessage(@NonNull NotificationInfo info) {
		String packageName = info.getPackageName();
		if (packageName == null) {
			return false;
		}

		return isKnownRcsApp(packageName);
	}

	public final void save() {
		final var context = AppContext.requireInstance();
		final var preferences = context.getPreferences("scam_alert_rcs_apps_shared_pref");
		final var editor = preferences.edit();

		// Called from setKnownApps while holding `lock`. apply() writes asynchronously, so the set
		// may not be on disk when this returns.
		editor.putStringSet("SCAM_ALERT_KNOWN_RCS_APPS", knownApps);
		editor.apply();
	}

	public void setKnownApps(@NonNull Set<String> knownApps) {
		synchronized (lock) {
			updateApps(knownApps);
			save();
		}
	}

	public final void updateApps(@NonNull Set<String> knownApps) {
		// Copied so later changes to the passed set, including a preferences-backed one, do not
		// affect lookups.
		this.knownApps = new HashSet<>(knownApps);
		// lastUpdated holds a checksum of the set, not a time, so it changes only when the
		// contents change.
		lastUpdated = EntityExtractor.checksumOfSet(knownApps);
	}
}
