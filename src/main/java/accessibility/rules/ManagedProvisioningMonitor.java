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

/**
 * Detects managed provisioning flows in system UI,
 * triggered by com.android.managedprovisioning.
 */
// Behavior: managed provisioning flow -> emit LMB_PERM_MANAGED_PROVISIONING detection.

public final class ManagedProvisioningMonitor extends ThrottledHandler {
    private static final String BUTTON = "android.widget.Button";

    /**
     * Initializes the handler for managed provisioning detection.
     *
     * @param context The application context for handler initialization.
     */
    public ManagedProvisioningMonitor(@NonNull AppContext context) {
        super(context, EventType.LMB_PERM_MANAGED_PROVISIONING);
    }

    @Override
    @NonNull
    public HandleResult process(
            @NonNull ForegroundTracker tracker,
            @NonNull AccessibilityService svc,
            @NonNull EventSnapshot event
    ) {
        // Events from any other package return at once with no detection.
        if (!"com.android.managedprovisioning".equals(event.getPackageName())) {
            return new HandleResult(null);
        }

        HandlerEvent result = null;

        // Case 1: Managed provisioning requested
        if (event.isInfoRequested()) {
            result = new HandlerEvent(this, event.getPackageName(), event);
            result.put(EventKey.INTEGER_ACTION, DetectionRules.LEVEL_NONE);
        }

        // Case 2: User clicks a button in the provisioning flow
        else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            AccessibilityNodeWrapper root = event.getRootNode();
            // A null root becomes an empty string, which never equals BUTTON.
            String className = (root != null) ? root.getTextOrEmpty() : "";

            // The value compared here is the one from getTextOrEmpty.
            if (BUTTON.equals(className)) {
                result = new HandlerEvent(this, event.getPackageName(), event);
                result.put(EventKey.INTEGER_ACTION, DetectionRules.LEVEL_PARTIAL);
                // The root is non-null here, because only a non-null root can yield BUTTON above.
                result.put(EventKey.STRING_BUTTON_TEXT, root.getTextOrEmpty2());
            }
        }

        return new HandleResult(result);
    }
}
