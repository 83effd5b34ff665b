package accessibility.handlers;

import android.accessibilityservice.AccessibilityService;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.accessibility.AccessibilityNodeWrapper;
import app.accessibility.EventSnapshot;
import app.accessibility.NodeFeatureCounter;
import app.context.AppContext;
import app.events2.EventType;
import app.screen.ForegroundTracker;

/**
 * A handler that judges a screen by the features counted over its node tree (inputs, buttons,
 * keywords ...). The window's root node is fetched when an event has none; without one the
 * result is empty.
 */
public abstract class NodeTextHandler extends ThrottledHandler {
    public NodeTextHandler(@NonNull AppContext context, @NonNull EventType key) {
        super(context, key, true, true);
    }

    @Nullable
    public abstract HandlerEvent createEvent(@NonNull AccessibilityService service,
                                             @NonNull ForegroundTracker tracker,
                                             @NonNull EventSnapshot event,
                                             @NonNull String packageName,
                                             @NonNull NodeFeatureCounter counter);

    @NonNull
    @Override
    public HandleResult process(@NonNull ForegroundTracker tracker,
                                @NonNull AccessibilityService service,
                                @NonNull EventSnapshot event) {
        AccessibilityNodeWrapper root = event.getRootNode();
        if (root == null) {
            return new HandleResult(null);
        }
        return new HandleResult(createEvent(service, tracker, event, event.getPackageName(),
                root.getStats()));
    }
}
