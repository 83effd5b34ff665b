package accessibility.rules;

import android.accessibilityservice.AccessibilityService;

import androidx.annotation.NonNull;

import accessibility.handlers.HandleResult;
import accessibility.handlers.HandlerEvent;
import accessibility.handlers.ThrottledHandler;
import app.accessibility.EventSnapshot;
import app.context.AppContext;
import app.events2.EventType;
import app.screen.ForegroundTracker;

// Behavior: overlay-threat heuristic -> emit LMB_ACC_OVERLAY detection.
public final class OverlayMonitor extends ThrottledHandler {

    /**
     * Initializes the handler for overlay-related detection tasks.
     *
     * @param context The application context for handler initialization.
     */
    public OverlayMonitor(@NonNull AppContext context) {
        super(context, EventType.LMB_ACC_OVERLAY);
    }

    @Override
    @NonNull
    public HandleResult process(
            @NonNull ForegroundTracker tracker,
            @NonNull AccessibilityService svc,
            @NonNull EventSnapshot event
    ) {
        HandlerEvent result = null;

        // Only info requests can trigger an overlay alert.
        if (event.isInfoRequested()) {
            result = buildOverlayAlert(svc, tracker, event);
        }

        return new HandleResult(result);
    }

    /**
     * Builds an overlay alert if the tracker reports text editing
     * for the event's package.
     */
    public final HandlerEvent buildOverlayAlert(
            @NonNull AccessibilityService svc,
            @NonNull ForegroundTracker tracker,
            @NonNull EventSnapshot event
    ) {
        final String pkgName = event.getPackageName();
        // The alert fires only while the tracker reports text editing for the event's own package.
        if (tracker.isEditingText(pkgName)) {
            HandlerEvent out = new HandlerEvent(this, pkgName, event);
            // This marks the event as flagged; no other detail is attached.
            out.markFlagged();
            return out;
        }

        return null;
    }
}
