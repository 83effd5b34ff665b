package accessibility.rules;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;

import accessibility.handlers.HandleResult;
import accessibility.handlers.HandlerEvent;
import accessibility.handlers.ThrottledHandler;
import app.accessibility.EventSnapshot;
import app.context.AppContext;
import app.events2.EventKey;
import app.events2.EventType;
import app.rules.DetectionRules;
import app.screen.ForegroundTracker;
import app.screen.ScreenNodeHelper;

/**
 * Detects attempts to enable Notification Access permission
 * by inspecting Accessibility Events for the notification access settings.
 */
// Behavior: notification-access permission flow -> emit LMB_PERM_NOTIFICATION_ACCESS detection.
public final class NotificationAccessMonitor extends ThrottledHandler {

    public NotificationAccessMonitor(@NonNull AppContext context) {
        super(context, EventType.LMB_PERM_NOTIFICATION_ACCESS, true, false);
    }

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

                // Fires once while the tracker's focus-event flag stays clear. Unlike the other
                // settings monitors, there is no follow-up click branch.
                if (!tracker.isSawFocusEvent() && ScreenNodeHelper.isNotificationAccessSettings(event)) {
                    // No package is attached, because the target app is not resolved from the
                    // screen.
                    result = new HandlerEvent(this, null, event);
                    result.put(EventKey.INTEGER_ACTION, DetectionRules.LEVEL_NONE);

                    tracker.markSawFocusEvent();
                }
                break;
        }

        return new HandleResult(result);
    }
}
