/*
 * Detects a return to the default launcher shortly after a settings page was shown, and reports it
 * with details about the most recently seen app that has an enabled accessibility service. process
 * runs a two-state cycle. Settings-package events scan the active window for page titles and
 * record the settings class name and time. The next event with a different class from another
 * package runs buildKickEvent and clears all state. The opened flag, window name, timestamp and
 * three page flags are shared across calls and are mutated without synchronization.
 */
package accessibility.rules;

import android.accessibilityservice.AccessibilityService;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import app.accessibility.AccessibilityNodeWrapper;
import app.accessibility.EventSnapshot;
import app.cache2.CacheManager2;
import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.events2.EventKey;
import app.events2.EventType;
import app.logging.LmbLogger;
import app.monitor.AccessibilityServicesMonitor;
import app.monitor.DefaultLauncherSensor;
import app.screen.ForegroundTracker;
import app.screen.ScreenNodeHelper;
import accessibility.handlers.HandleResult;
import accessibility.handlers.HandlerEvent;
import accessibility.handlers.ThrottledHandler;
import accessibility2.AccessibilityMonitor;
import accessibility2.PackageHistory;
import storage.AppInfoDatabase;
import tracker.AppInfo;
import tracker.PackageName;
import tracker.PackageTracker;
import tracker.ScanRecord;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * Handles the case where the settings page is kicked out
 */
public final class SettingsPageKickHandler extends ThrottledHandler {
	public static final ExceptionReporter exceptionLogger = ExceptionReporter.getInstance();
	public static final LmbLogger logger = LmbLogger.getInstance();
	public static final String logTag = logger.getTag(SettingsPageKickHandler.class);
	public final AccessibilityMonitor timeSource;
	public boolean settingsPageOpened = false;
	public long settingsPageTimestamp = 0;
	/**
	 * Upper bound, in milliseconds of elapsedRealtime, between the last recorded settings page and
	 * the launcher event for a kick to be reported.
	 */
	public long maxDelayMs = 2000L;
	public String lastWindowName = null;
	/**
	 * The page flags are sticky: window scans only ever set them, and only resetPageFlags clears
	 * them after settings has been left.
	 */
	public boolean accessibilityPageSeen = false;

	public boolean deviceAdminPageSeen = false;
	public boolean appDetailsPageSeen = false;

	public SettingsPageKickHandler(@NonNull final AppContext appContext) {
		super(appContext, EventType.LMB_ACC_SETTINGS_PAGE_KICK);

		timeSource = AccessibilityMonitor.getInstance();
	}

	@NonNull
	@Override
	public HandleResult process(@NonNull final ForegroundTracker foreground,
								@NonNull final AccessibilityService service,
								@NonNull final EventSnapshot eventSnapshot) {
		final String accE_package = eventSnapshot.getPackageName();

		HandlerEvent event = null;
		if ("com.android.settings".equals(accE_package)) {
			// The scan runs for every settings-package event, even when the class check below
			// rejects it, so page flags can come from windows whose class is never recorded.
			scanActiveWindow(service);

			// only remember the settings window here; no event is reported for it
			if (buildSettingsPageEvent(service, eventSnapshot) != null) {
				settingsPageOpened = true;
				lastWindowName = eventSnapshot.getClassName();
				// Every accepted settings event refreshes this time, so the delay is measured from
				// the last settings window, not the first.
				settingsPageTimestamp = SystemClock.elapsedRealtime();
			}
		} else if (settingsPageOpened) {
			// An event whose class name equals the recorded settings window leaves all state
			// unchanged, even though its package is not settings.
			if (!eventSnapshot.getClassName().equals(lastWindowName)) {
				event = buildKickEvent(service, eventSnapshot);

				// State is cleared whether or not buildKickEvent returned an event, so each
				// departure from settings is evaluated exactly once.
				settingsPageOpened = false;
				settingsPageTimestamp = 0L;
				lastWindowName = null;
				resetPageFlags();
			}
		}

		return new HandleResult(event);
	}

	@NonNull
	public final HandlerEvent newEventWithClass(final int type,
										   @NonNull final String className,
										   @NonNull final AccessibilityService service,
										   @NonNull final EventSnapshot snapshot) {
		// Unlike the page event, this passes the settings package to HandlerEvent and never stores
		// the type argument.
		HandlerEvent event = new HandlerEvent(this, "com.android.settings", snapshot);

		event = ScreenNodeHelper.fillPreviousForegroundInfo(service, snapshot.getPackageName(), event);

		event.put(EventKey.STRING_CLASS_NAME, className);

		return event;
	}

	public final HandlerEvent buildKickEvent(@NonNull final AccessibilityService service,
										@NonNull final EventSnapshot snapshot) {
		// only count a return to the launcher
		final DefaultLauncherSensor monitor = DefaultLauncherSensor.getInstance();
		if (!monitor.isDefaultLauncher(snapshot.getPackageName())) {
			return null;
		}

		// If the monitor tracked any event later than the recorded settings time, the launcher
		// return is not counted.
		final long lastEventTime = timeSource.getLastTrackedEventTime();
		if (lastEventTime > settingsPageTimestamp) {
			return null;
		}
		final long now = SystemClock.elapsedRealtime();
		// Example: settings recorded at 10,000 ms and launcher seen at 11,500 ms gives 1,500,
		// which is reported. At 12,500 ms it gives 2,500, which exceeds 2,000 and returns null.
		final long timeDiff = now - settingsPageTimestamp;
		if (timeDiff > maxDelayMs) {
			return null;
		}
		HandlerEvent event = newEventWithClass(1, lastWindowName, service, snapshot);
		event.put(EventKey.LONG_DELAY, timeDiff);

		Map<String, HashSet<String>> packages = AccessibilityServicesMonitor.getInstance().getEnabledServices();
		// Without a services map, the event carries only class name, delay and previous-foreground
		// info.
		if (packages == null) {
			return event;
		}

		// pick the enabled service package seen most recently, within 15 minutes
		Set<String> names = packages.keySet();
		// 15 * 60 * 1000 = 900,000 ms, and the comparison is strict. Example: with ages of 120,000
		// and 30,000 ms, the package aged 30,000 is chosen and lowestTime ends at 30,000. Packages
		// absent from the history are skipped.
		long lowestTime = 15 * 60 * 1000;
		String appPackageName = null;
		PackageHistory history = PackageHistory.getInstance();
		for (String name : names) {
			PackageHistory.HistoryEntry entry = history.findEntry(name);
			if (entry == null) {
				continue;
			}
			long diff = entry.getAgeMillis();
			if (diff < lowestTime) {
				lowestTime = diff;
				appPackageName = name;
			}
		}
		if (appPackageName == null) {
			return event;
		}

		// settings page type seen before leaving
		String pageType = null;
		// Priority order when several flags are set: accessibility, then app details, then device
		// admin. With none set, the event is returned without any app details.
		if (accessibilityPageSeen) {
			pageType = "accessibility";
		} else if (appDetailsPageSeen) {
			pageType = "appdetails";
		} else if (deviceAdminPageSeen) {
			pageType = "deviceadmin";
		}
		if (pageType == null) {
			return event;
		}
		event.put(EventKey.STRING_TYPE, pageType);

		event.put(EventKey.STRING_PREVIOUS_FOREGROUND_PACKAGE_NAME, appPackageName);
		boolean appAccessibilityEnabled = AccessibilityServicesMonitor.getInstance().isServiceEnabled(appPackageName);
		event.put(EventKey.BOOLEAN_HAS_ACCESSIBILITY_ENABLED, appAccessibilityEnabled);
		CacheManager2 cache = CacheManager2.getInstance(AppContext.requireInstance());
		ScanRecord scanRecord = cache.getEntry(appPackageName, false);
		String appVerdict = null;
		// The cached scan verdict, when present, is stored under the previous-foreground MD5 key.
		if (scanRecord != null) {
			appVerdict = scanRecord.verdict;
		}
		if (appVerdict != null) {
			event.put(EventKey.STRING_PREVIOUS_FOREGROUND_PACKAGE_MD5, appVerdict);
		}

		AppContext context = AppContext.requireInstance();
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(appPackageName, 0);
			event.put(EventKey.LONG_INSTALL_TIME, info.firstInstallTime);
			event.put(EventKey.LONG_UPDATE_TIME, info.lastUpdateTime);
		} catch (final PackageManager.NameNotFoundException e) {
			// An unknown package is reported, its install and update times are omitted, and
			// building continues.
			exceptionLogger.handleException(e);
		}

		// This stores the chosen package's age in milliseconds from the history, not a clock time.
		event.put(EventKey.LONG_PREVIOUS_FOREGROUND_PACKAGE_REAL_TIME, lowestTime);
		// save other services
		event.put(EventKey.ARRAY_OTHER_ACCESSIBILITY_SERVICES, new JSONArray(names));

		// save app installer and md5
		PackageTracker tracker = PackageTracker.getInstance(context);
		PackageName installer = tracker.getInstaller(new PackageName(appPackageName));
		if (installer == null) {
			return event;
		}

		// The installer is stored as a PackageName object. The installer's scan result is added
		// only when the tracker also has AppInfo for it.
		event.putObject(EventKey.STRING_INSTALL_SOURCE, installer);

		AppInfo installerInfo = tracker.getAppInfo(installer);
		if (installerInfo == null) {
			return event;
		}
		event.putObject(EventKey.STRING_INSTALL_SOURCE_MD5, installerInfo.getScanResult());

		return event;
	}

	public final HandlerEvent buildSettingsPageEvent(@NonNull final AccessibilityService service,
												@NonNull final EventSnapshot snapshot) {
		// This is the same prefix check as the settings page event. A non-null result is what lets
		// process record the window.
		if (!snapshot.getClassName().startsWith("com.android.settings")) {
			// not on settings page
			return null;
		}

		final HandlerEvent event = newEventWithClass(0,
				snapshot.getClassName(),
				service,
				snapshot);

		final PackageHistory.HistoryEntry entry = PackageHistory.getInstance().findPreviousEntry(snapshot.getPackageName());
		if (entry != null) {
			final String name = entry.getPackageName();
			final AppInfoDatabase.AppInstallInfo rowInfo = AppInfoDatabase.getInstance(AppContext.requireInstance())
					.getAppInstallInfo(name);
			if (rowInfo != null) {
				event.put(EventKey.LONG_ORIGINAL_INSTALL_REAL_TIME, rowInfo.installTimes.getInstallRealtime());
				event.put(EventKey.LONG_ORIGINAL_INSTALL_BOOT_COUNT, rowInfo.installTimes.getBootCount());
			}

			final PackageTracker appDB = PackageTracker.getInstance(AppContext.requireInstance());
			final AppInfo appInfo = appDB.getAppInfo(new PackageName(name));
			if (appInfo != null) {
				event.put(EventKey.LONG_FIRST_RUN_TIME, appInfo.getTime());
			}
		}

		return event;
	}

	public final void checkSettingsTitles(AccessibilityNodeWrapper root) {
		// Only toolbars with this view id are read. The lowercased content description must match
		// exactly, so "Accessibility" matches but "Accessibility settings" does not.
		List<AccessibilityNodeWrapper> nodes = root.findNodesByViewId("com.android.settings:id/collapsing_toolbar");
		if (nodes == null || nodes.isEmpty()) {
			return;
		}
		for (AccessibilityNodeWrapper node : nodes) {
			CharSequence text = node.getContentDescription();
			if (text == null) {
				continue;
			}
			final String curText = text.toString().toLowerCase();
			if (curText.equals("accessibility")) {
				accessibilityPageSeen = true;
			}
			if (curText.equals("device admin apps")) {
				deviceAdminPageSeen = true;
			}
		}
	}

	public final void checkAppInfoPage(AccessibilityNodeWrapper root) {
		// Only direct children of the root are inspected, not deeper descendants.
		List<AccessibilityNodeWrapper> nodes = root.getChildren();
		if (nodes.isEmpty()) {
			return;
		}
		for (AccessibilityNodeWrapper node : nodes) {
			CharSequence text = node.getText();
			if (text == null) {
				continue;
			}
			final String curText = text.toString().toLowerCase();
			if (curText.equals("app info")) {
				appDetailsPageSeen = true;
			}
		}
	}

	public final void resetPageFlags() {
		accessibilityPageSeen = false;
		deviceAdminPageSeen = false;
		appDetailsPageSeen = false;
		logger.debug(logTag, "all reset");
	}

	public final void scanActiveWindow(@NonNull final AccessibilityService service) {
		AccessibilityNodeInfo root = service.getRootInActiveWindow();
		// A null root means no active window is available, and the flags stay as they were.
		if (root == null) {
			return;
		}
		AccessibilityNodeWrapper wrapper = new AccessibilityNodeWrapper(root, true);

		checkSettingsTitles(wrapper);
		checkAppInfoPage(wrapper);
	}
}
