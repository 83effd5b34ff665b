package accessibility.rules;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;

import accessibility.handlers.HandleResult;
import accessibility.handlers.HandlerEvent;
import accessibility.handlers.ThrottledHandler;
import app.accessibility.EventSnapshot;
import app.context.AppContext;
import app.events2.EventType;
import app.screen.ForegroundTracker;
import app.screen.ScreenNodeHelper;

/**
 * Detects accessibility alerts by checking the event's root node for an alert title
 * while neither the keyboard nor a focused input is active.
 */

// Behavior: alert-dialog presence check -> emit LMB_ACC_ALERT detection.

public final class AccessAlertMonitor extends ThrottledHandler {

    /**
     * Initializes the handler for accessibility alert detection.
     *
     * @param context The application context for handler initialization.
     */
    public AccessAlertMonitor(@NonNull AppContext context) {
        // Default ThrottledHandler settings; the other handlers pass two extra boolean flags.
        super(context, EventType.LMB_ACC_ALERT);
    }

    @Override
    @NonNull
    public HandleResult process(
            @NonNull ForegroundTracker tracker,
            @NonNull AccessibilityService svc,
            @NonNull EventSnapshot event
    ) {
        // Only window-state, click and content-change events are inspected. Every other type
        // returns an empty result without touching the node tree.
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED: {
                HandlerEvent result = null;

                // Check if root node is an alert title AND there's no focused input (not typing)
                if (!tracker.isKeyboard() && !tracker.isFocused() &&
                        ScreenNodeHelper.hasAlertTitle(event.getRootNode())) {
                    result = new HandlerEvent(this, event.getPackageName(), event);
                }

                // The status 1 is returned whether or not an alert matched, so result may be null
                // here.
                return new HandleResult(1, result);
            }
            default:
                return new HandleResult(null);
        }
    }
}
