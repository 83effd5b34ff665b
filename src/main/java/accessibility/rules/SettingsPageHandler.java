/*
 * Converts accessibility events from the com.android.settings package into settings page events.
 * process filters by package. buildInstallInfoEvent then requires a settings class name and adds
 * the install and first-run times of the package that PackageHistory reports before settings.
 * newEventWithClass supplies the fields common to every event. Events from any other package
 * produce a HandleResult that carries no event.
 */
package accessibility.rules;

import android.accessibilityservice.AccessibilityService;

import androidx.annotation.NonNull;

import accessibility.handlers.HandleResult;
import accessibility.handlers.HandlerEvent;
import accessibility.handlers.ThrottledHandler;
import accessibility2.AccessibilityMonitor;
import accessibility2.PackageHistory;
import app.accessibility.EventSnapshot;
import app.context.AppContext;
import app.events2.EventKey;
import app.events2.EventType;
import app.screen.ForegroundTracker;
import app.screen.ScreenNodeHelper;
import storage.AppInfoDatabase;
import tracker.AppInfo;
import tracker.PackageName;
import tracker.PackageTracker;

/**
 * Turns events of the settings package into settings page events.
 */
public final class SettingsPageHandler extends ThrottledHandler {
	public final AccessibilityMonitor timeSource;

	public SettingsPageHandler(@NonNull final AppContext context) {
		super(context, EventType.LMB_ACC_SETTINGS_PAGE);

		timeSource = AccessibilityMonitor.getInstance();
	}

	@NonNull
	private HandlerEvent newEventWithClass(final int type,
										   @NonNull final String className,
										   @NonNull final AccessibilityService service,
										   @NonNull final EventSnapshot snapshot) {
		HandlerEvent event = new HandlerEvent(this, null, snapshot);

		// The event returned by ScreenNodeHelper replaces the local one, so the
		// previous-foreground fields are kept only because of this reassignment.
		event = ScreenNodeHelper.fillPreviousForegroundInfo(service, snapshot.getPackageName(), event);

		event.put(EventKey.INTEGER_TYPE, type);
		event.put(EventKey.STRING_CLASS_NAME, className);

		return event;
	}

	private HandlerEvent buildInstallInfoEvent(@NonNull final AccessibilityService service,
											   @NonNull final EventSnapshot snapshot) {
		// Package and class are checked separately. A settings-package event whose class name lies
		// outside com.android.settings, such as a framework widget class, returns null here.
		if (!snapshot.getClassName().startsWith("com.android.settings")) {
			// not on settings page
			return null;
		}

		// The event is built before the history lookup, so it is still returned with class name
		// and type 0 when PackageHistory knows no previous package.
		HandlerEvent event = newEventWithClass(0, snapshot.getClassName(), service, snapshot);

		final PackageHistory.HistoryEntry entry = PackageHistory.getInstance().findPreviousEntry(snapshot.getPackageName());
		if (entry != null) {
			final String name = entry.getPackageName();
			// Each lookup is independent: a missing install row drops only the realtime and
			// boot-count keys, and a missing AppInfo drops only the first-run time.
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

	@NonNull
	@Override
	public HandleResult process(@NonNull final ForegroundTracker foreground,
								@NonNull final AccessibilityService service,
								@NonNull final EventSnapshot snapshot) {
		final String accE_package = snapshot.getPackageName();

		final HandlerEvent event;
		if ("com.android.settings".equals(accE_package)) {
			event = buildInstallInfoEvent(service, snapshot);
		} else {
			event = null;
		}

		// The result always wraps the event, which is null for non-settings packages or
		// non-settings classes.
		return new HandleResult(event);
	}
}
