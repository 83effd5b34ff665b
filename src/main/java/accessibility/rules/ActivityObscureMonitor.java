package accessibility.rules;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import accessibility.handlers.HandleResult;
import accessibility.handlers.HandlerEvent;
import accessibility.handlers.ThrottledHandler;
import app.accessibility.AccessibilityNodeWrapper;
import app.accessibility.EventSnapshot;
import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.events2.EventKey;
import app.events2.EventType;
import app.logging.LmbLogger;
import app.screen.ForegroundTracker;

/**
 * Detects activities launched with unusually small window bounds.
 */
// Behavior: obscure-launch heuristic -> emit LMB_ACC_ACTIVITY_OBSCURE detection.

public final class ActivityObscureMonitor extends ThrottledHandler {
    public static final String TAG = LmbLogger.getInstance().getClassTag(ActivityObscureMonitor.class);

    /**
     * Initializes the handler for obscured activity launch detection.
     *
     * @param context The application context for handler initialization.
     */
    public ActivityObscureMonitor(@NonNull AppContext context) {
        super(context, EventType.LMB_ACC_ACTIVITY_OBSCURE);
    }

    @Override
    @NonNull
    public HandleResult process(
            @NonNull ForegroundTracker tracker,
            @NonNull AccessibilityService svc,
            @NonNull EventSnapshot event
    ) {
        HandlerEvent response = null;

        // Case: Launch request
        if (event.isInfoRequested()) {
            // Only info requests are examined; all other events give an empty result.
            response = buildObscureAlert(event, svc);
        }

        return new HandleResult(response);
    }

    /**
     * Builds an alert event if the launched activity has tiny dimensions (<10x10px).
     */
    public final HandlerEvent buildObscureAlert(
            @NonNull EventSnapshot event,
            @NonNull AccessibilityService svc
    ) {
        // The node may be null, and then no detection is made.
        AccessibilityNodeWrapper node = event.getLazyNode(svc);
        if (node == null) return null;

        String pkgName;
        try {
            // A null package name throws here. The exception is reported and the event is dropped
            // rather than failing the handler.
            pkgName = node.getPackageName().toString();
        } catch (Exception e) {
            ExceptionReporter.getInstance().handleException(e);
            return null;
        }

        Rect bounds = node.getBounds();
        int w = bounds.width();
        int h = bounds.height();

        // Both sides must be under 10 px. A 5x5 window is reported; 5x200 or 200x5 is not.
        if (w < 10 && h < 10) {
            HandlerEvent out = new HandlerEvent(this, pkgName, event);
            // The measured size is attached so the report shows how small the window was.
            out.put(EventKey.INTEGER_VIEW_WIDTH, w);
            out.put(EventKey.INTEGER_VIEW_HEIGHT, h);
            return out;
        }

        return null;
    }
}
