package app.util;

import android.content.res.Resources;
import android.os.SystemClock;

import androidx.annotation.NonNull;

public class ScreenSizeCache {
	public static ScreenSizeCache instance;

	public final Resources resources;
	public ScreenSize cached;
	public long lastRefreshMillis;

	public ScreenSizeCache() {
		// System resources report device-wide display metrics, independent of any app
		// configuration.
		resources = Resources.getSystem();
		cached = refresh();
	}

	@NonNull
	public static synchronized ScreenSizeCache getInstance() {
		if (instance == null) {
			instance = new ScreenSizeCache();
		}

		return instance;
	}

	@NonNull
	public synchronized ScreenSize get() {
		if (isExpired()) {
			cached = refresh();
		}

		return cached;
	}

	public final boolean isExpired() {
		// Metrics are re-read at most once per second. elapsedRealtime is unaffected by wall-clock
		// changes.
		return SystemClock.elapsedRealtime() - lastRefreshMillis > 1000;
	}

	public final ScreenSize refresh() {
		lastRefreshMillis = SystemClock.elapsedRealtime();
		cached = new ScreenSize(resources);

		return cached;
	}
}
