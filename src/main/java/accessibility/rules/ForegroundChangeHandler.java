package accessibility.rules;

import android.accessibilityservice.AccessibilityService;

import androidx.annotation.NonNull;

import accessibility.handlers.HandleResult;
import accessibility.handlers.HandlerEvent;
import accessibility.handlers.ThrottledHandler;
import accessibility2.PackageHistory;
import app.accessibility.EventSnapshot;
import app.context.AppContext;
import app.events2.EventKey;
import app.events2.EventType;
import app.monitor.DefaultLauncherSensor;
import app.screen.ForegroundTracker;
import tracker.PackageName;
import tracker.PackageTracker;

/**
 * Reports a foreground change only when the snapshot requests info and the package is in
 * ForegroundPackages.
 */
public final class ForegroundChangeHandler extends ThrottledHandler {
    public ForegroundChangeHandler(@NonNull final AppContext ctx) {
        super(ctx, EventType.LMB_ACC_FOREGROUND_CHANGE, false, true);
    }

    @NonNull
    @Override
    public HandleResult process(@NonNull final ForegroundTracker fgTracker,
                                @NonNull final AccessibilityService service,
                                @NonNull final EventSnapshot event) {
        // Events that do not request info produce an empty result.
        final HandlerEvent result = event.isInfoRequested()
                ? buildForegroundResult(fgTracker, service, event)
                : null;
        return new HandleResult(result);
    }

    public final HandlerEvent buildForegroundResult(@NonNull final ForegroundTracker fgTracker,
                                                    @NonNull final AccessibilityService service,
                                                    @NonNull final EventSnapshot event) {

        final String packageName = event.getPackageName();
        // Packages outside the ForegroundPackages set are ignored and get no timing started.
        if (!ForegroundPackages.getPackages().contains(packageName)) {
            return null;
        }

        final DefaultLauncherSensor launcherSensor = DefaultLauncherSensor.getInstance();
        final boolean isDefaultLauncher = launcherSensor.isDefaultLauncher(packageName);

        final PackageTracker tracker = PackageTracker.getInstance(AppContext.requireInstance());
        // Timing is started for each reported package before its event is built.
        tracker.initTiming(new PackageName(packageName));

        final HandlerEvent result = new HandlerEvent(this, packageName, event);
        result.putValue(EventKey.INTEGER_TYPE, 0);
        result.putValue(EventKey.INTEGER_ACCESSIBILITY_WINDOW_TYPE, fgTracker.getNodeType());
        result.putValue(EventKey.BOOLEAN_IS_DEFAULT_LAUNCHER, isDefaultLauncher);

        final PackageHistory history = PackageHistory.getInstance();
        final PackageHistory.HistoryEntry entry = history.findPreviousEntry(packageName);
        // The transition source is added only when history has a previous entry; otherwise the key
        // is absent.
        if (entry != null) {
            result.putValue(EventKey.STRING_TRANSITION_FROM, entry.getPackageName());
        }

        return result;
    }
}
