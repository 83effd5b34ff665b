package accessibility.rules;

import android.accessibilityservice.AccessibilityService;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;

import org.json.JSONArray;

import accessibility.handlers.HandleResult;
import accessibility.handlers.HandlerEvent;
import accessibility.handlers.ThrottledHandler;
import app.accessibility.AccessibilityNodeWrapper;
import app.accessibility.EventSnapshot;
import app.context.AppContext;
import app.core.CaptureWarningPatterns;
import app.core.Environment2;
import app.errors.ExceptionReporter;
import app.events2.EventKey;
import app.events2.EventType;
import app.monitor.PackageEventMonitor;
import app.rules.DetectionRules;
import app.screen.ForegroundTracker;
import app.screen.ScreenNodeHelper;
import accessibility2.PackageHistory;
import settings.filter.PermissionKeywords;

/**
 * Detects attempts to enable "install from unknown sources" by inspecting the settings
 * screen and clicks on its switches.
 */
// Behavior: unknown-sources permission flow -> emit LMB_PERM_INSTALL_FROM_UNKNOWN_SOURCES detection.

public final class UnknownSourcesMonitor extends ThrottledHandler {

    public final PermissionKeywords settings;
    public final ExceptionReporter logger;

    /**
     * Detections older than this many milliseconds are treated as expired by
     * recentDetectionElapsed.
     */
    public static final Long timeoutMillis = 60_000L;   // 60s guard window
    /**
     * Static, so one timestamp is shared by all instances. It uses the elapsedRealtime clock, not
     * wall-clock time.
     */
    public static Long lastDetectionTime = null;        // shared across invocations

    /**
     * Creates a detector with pre-loaded permission keyword filters.
     *
     * @param context The application context for handler initialization.
     */
    public UnknownSourcesMonitor(@NonNull AppContext context) {
        super(context, EventType.LMB_PERM_INSTALL_FROM_UNKNOWN_SOURCES, true, false);
        settings = PermissionKeywords.getInstance(context);
        logger = ExceptionReporter.getInstance();
    }

    /**
     * Returns the elapsed time since the most-recent valid detection.
     * Returns null if the timer has expired or is unset.
     */
    public static synchronized Long recentDetectionElapsed() {
        // Expiry is checked lazily on read.
        if (lastDetectionTime == null)
            return null;

        // Example: a detection at 100_000 read at 130_000 gives 30_000. At exactly 160_000 it
        // still gives 60_000. At 160_001 the timestamp is cleared and null is returned.
        long elapsed = SystemClock.elapsedRealtime() - lastDetectionTime;
        if (elapsed > timeoutMillis) {
            lastDetectionTime = null;
            return null;
        }
        return elapsed;
    }

    @Override
    @NonNull
    public HandleResult process(
            @NonNull ForegroundTracker tracker,
            @NonNull AccessibilityService svc,
            @NonNull EventSnapshot event
    ) {
        HandlerEvent result = null;

        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:

                // The settings-screen branch fires once while the tracker's window-change flag
                // stays set. Later events fall through to the click branch.
                if (!tracker.isSawWindowChange() && ScreenNodeHelper.isExternalSourcesSettings(event)) {
                    result = buildInstallAlert(tracker, svc, event);

                } else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED
                        && "com.android.settings".equals(PackageHistory.getInstance().getCurrentPackage())) {

                    // -1 means no switch keyword matched, so nothing is emitted.
                    int action = findSettingsMatch(event.getRootNode());
                    if (action != -1) {
                        result = buildSettingsAlert(tracker, svc, event, action);
                    }
                }
                break;
        }

        // Any emitted detection, from either branch, restarts the timeout window.
        if (result != null) {
            lastDetectionTime = SystemClock.elapsedRealtime();
        }
        return new HandleResult(result);
    }

    public final HandlerEvent buildInstallAlert(
            @NonNull ForegroundTracker tracker,
            @NonNull AccessibilityService svc,
            @NonNull EventSnapshot event
    ) {
        // The label comes from the screen header. It can be null, and a null label is still passed
        // to the package lookup.
        String label = ScreenNodeHelper.getEntityHeaderText(
                event.getRootNode(),
                event.getLazyNode(svc)
        );
        if (label != null) {
            label = CaptureWarningPatterns.normalize(label);
        }

        JSONArray pkgs = PackageEventMonitor.getInstance().getPackagesAsJson(label);

        Environment2 environment = Environment2.requireInstance();
        final String firstPkg = environment.firstString(pkgs);
        HandlerEvent out = new HandlerEvent(this, firstPkg, event);

        out.put(EventKey.STRING_LABEL, label);
        out.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES, pkgs);
        out.put(EventKey.INTEGER_ACTION, DetectionRules.LEVEL_NONE);

        // Setting the flag is what stops this branch from repeating. The label is saved so that
        // later switch clicks can reuse it in buildSettingsAlert.
        tracker.markSawWindowChange();
        tracker.setClassName(label);

        return out;
    }

    public final HandlerEvent buildSettingsAlert(
            @NonNull ForegroundTracker tracker,
            @NonNull AccessibilityService svc,
            @NonNull EventSnapshot event,
            int action
    ) {
        // Prefers the label saved by buildInstallAlert and reads the header only when none is
        // saved. A saved label is normalized again here.
        String label = tracker.getClassName();
        if (label == null) {
            label = ScreenNodeHelper.getEntityHeaderText(
                    event.getRootNode(),
                    event.getLazyNode(svc)
            );
        }
        if (label != null) {
            label = CaptureWarningPatterns.normalize(label);
        }

        JSONArray pkgs = PackageEventMonitor.getInstance().getPackagesAsJson(label);

        Environment2 environment = Environment2.requireInstance();
        final String firstPkg = environment.firstString(pkgs);

        HandlerEvent out = new HandlerEvent(this, firstPkg, event);
        out.put(EventKey.STRING_LABEL, label);
        out.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES, pkgs);
        // Carries the switch state from getSwitchState instead of kindNone.
        out.put(EventKey.INTEGER_ACTION, action);

        return out;
    }

    public final int findSettingsMatch(AccessibilityNodeWrapper root) {
        return ScreenNodeHelper.getSwitchState(
                settings.getAllowFromSourceKeywords(),
                settings.getInstallUnknownAppsKeywords(), root);
    }
}
