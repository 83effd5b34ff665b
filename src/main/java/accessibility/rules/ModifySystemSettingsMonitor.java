package accessibility.rules;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;

import org.json.JSONArray;

import accessibility.handlers.HandleResult;
import accessibility.handlers.HandlerEvent;
import accessibility.handlers.ThrottledHandler;
import accessibility2.PackageHistory;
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
import settings.filter.PermissionKeywords;

/**
 * Monitors attempts to modify system settings through UI interactions.
 * Detects when applications try to access or change system-level settings.
 */

// Behavior: system-settings modification flag requests -> emit LMB_PERM_MODIFY_SYSTEM_SETTINGS detection.
public final class ModifySystemSettingsMonitor extends ThrottledHandler {
    public static final ExceptionReporter logger = ExceptionReporter.getInstance();
    public final PermissionKeywords settings;

    /**
     * Initializes the handler for monitoring system settings modification attempts.
     *
     * @param context The application context for handler initialization.
     */
    public ModifySystemSettingsMonitor(@NonNull AppContext context) {
        // Same flags as UnknownSourcesMonitor. This monitor uses the tracker's select-event flag
        // and package-name slot rather than the window-change flag and class name, so the two do
        // not overwrite each other.
        super(context, EventType.LMB_PERM_MODIFY_SYSTEM_SETTINGS, true, false);
        settings = PermissionKeywords.getInstance(context);
    }

    /**
     * Processes accessibility events to detect system settings modification attempts.
     *
     * @param tracker Current foreground/session state snapshot.
     * @param svc     AccessibilityService for node retrieval.
     * @param event   Incoming accessibility event.
     * @return HandleResult with system settings modification request event (nullable).
     */
    @Override
    @NonNull
    public HandleResult process(
            @NonNull ForegroundTracker tracker,
            @NonNull AccessibilityService svc,
            @NonNull EventSnapshot event
    ) {
        HandlerEvent result = null;
        int eventType = event.getEventType();

        switch (eventType) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:

                // The write-settings screen is reported only while the tracker's select-event flag
                // is clear. After that, only switch clicks in Settings are reported.
                if (!tracker.isSawSelectEvent() && ScreenNodeHelper.isWriteSettingsActivity(event)) {
                    result = buildModifySettingsAlert(tracker, svc, event);

                } else if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED
                        && "com.android.settings".equals(PackageHistory.getInstance().getCurrentPackage())) {

                    // -1 means no switch matched the keywords, and no event is emitted.
                    int action = findSettingsMatch(event.getRootNode());
                    if (action != -1) {
                        result = buildSettingsAlert(tracker, svc, event, action);
                    }
                }
                break;
        }

        return new HandleResult(result);
    }


    public final HandlerEvent buildModifySettingsAlert(
            @NonNull ForegroundTracker tracker,
            @NonNull AccessibilityService svc,
            @NonNull EventSnapshot event
    ) {
        // Try to find a label in the header area
        String label = ScreenNodeHelper.getEntityHeaderText(
                event.getRootNode(),
                event.getLazyNode(svc)
        );

        if (label != null) {
            label = CaptureWarningPatterns.normalize(label);
        }

        // Find candidate packages for this label
        JSONArray pkgs = PackageEventMonitor.getInstance().getPackagesAsJson(label);

        // Pick a first package
        Environment2 environment = Environment2.requireInstance();
        final String firstPkg = environment.firstString(pkgs);

        // Build output record
        HandlerEvent out = new HandlerEvent(this, firstPkg, event);

        out.put(EventKey.STRING_LABEL, label);
        out.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES, pkgs);
        out.put(EventKey.INTEGER_ACTION, DetectionRules.LEVEL_NONE);

        // This suppresses the screen branch for later events and keeps the label for
        // buildSettingsAlert.
        tracker.markSawSelectEvent();
        // The header label, not a real package name, is stored in the tracker's package-name slot.
        tracker.setPackageName(label);

        return out;
    }

    public final HandlerEvent buildSettingsAlert(
            @NonNull ForegroundTracker tracker,
            @NonNull AccessibilityService svc,
            @NonNull EventSnapshot event,
            int action
    ) {
        // Prefer any previously saved package name from the tracker
        String label = tracker.getPackageName();

        // If not set, try to resolve a label from the UI
        if (label == null) {
            label = ScreenNodeHelper.getEntityHeaderText(
                    event.getRootNode(),
                    event.getLazyNode(svc)
            );
        }

        if (label != null) {
            label = CaptureWarningPatterns.normalize(label);
        }

        // Look up candidate packages for this label
        JSONArray pkgs = PackageEventMonitor.getInstance().getPackagesAsJson(label);

        // Pick a first package
        Environment2 environment = Environment2.requireInstance();
        final String firstPkg = environment.firstString(pkgs);

        // Build the output record
        HandlerEvent out = new HandlerEvent(this, firstPkg, event);

        out.put(EventKey.STRING_LABEL, label);
        out.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES, pkgs);
        // The switch state from getSwitchState replaces kindNone.
        out.put(EventKey.INTEGER_ACTION, action);

        return out;
    }

    public final int findSettingsMatch(AccessibilityNodeWrapper root) {
        return ScreenNodeHelper.getSwitchState(
                settings.getModifySystemKeywords(),
                settings.getChangeSystemKeywords(), root);
    }
}
