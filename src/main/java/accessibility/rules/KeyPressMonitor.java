package accessibility.rules;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;

import accessibility.handlers.HandleResult;
import accessibility.handlers.HandlerEvent;
import accessibility.handlers.ThrottledHandler;
import app.accessibility.AccessibilityNodeWrapper;
import app.accessibility.EventSnapshot;
import app.context.AppContext;
import app.events2.EventKey;
import app.events2.EventType;
import app.rules.DetectionRules;
import app.screen.ForegroundTracker;
import app.screen.ScreenNodeHelper;

/**
 * Monitors clicks on system keys to detect suspicious key usage.
 */
// Behavior: system-key interception -> emit LMB_ACC_KEY_PRESS detection.

public final class KeyPressMonitor extends ThrottledHandler {

    /**
     * The parameter is an AppContext despite its name.
     */
    public KeyPressMonitor(@NonNull AppContext logger) {
        super(logger, EventType.LMB_ACC_KEY_PRESS, true, false);
    }

    @Override
    @NonNull
    public HandleResult process(
            @NonNull ForegroundTracker tracker,
            @NonNull AccessibilityService svc,
            @NonNull EventSnapshot event
    ) {
        HandlerEvent response = null;

        // The event's own root node, here the clicked view.
        AccessibilityNodeWrapper root = event.getRootNode();

        switch (event.getEventType()) {
            // Only click events can produce a key-press detection.
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                if (root != null) {
                    // package name, view id, label (content desc)
                    final int action = ScreenNodeHelper.getSystemKeyAction(
                            root.getPackageName(), root.getViewId(), root.getContentDescription());
                    if (action != -1) {
                        // No package name is attached to this detection.
                        response = new HandlerEvent(this, null, event);
                        response.put(EventKey.INTEGER_KEY, action);
                        response.put(EventKey.INTEGER_TYPE, DetectionRules.LEVEL_PARTIAL);
                    }
                }
                break;
        }

        // Status 1 is returned for every event, including non-clicks and clicks with no match.
        return new HandleResult(1, response);
    }
}
