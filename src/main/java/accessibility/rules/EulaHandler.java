package accessibility.rules;

import android.accessibilityservice.AccessibilityService;

import androidx.annotation.NonNull;

import accessibility.handlers.HandlerEvent;
import accessibility.handlers.NodeTextHandler;
import app.accessibility.EventSnapshot;
import app.accessibility.NodeFeatureCounter;
import app.context.AppContext;
import app.events2.EventKey;
import app.events2.EventType;
import app.screen.ForegroundTracker;

/**
 * Reports screens that look like end user license agreements, judged from node feature counts.
 */
public final class EulaHandler extends NodeTextHandler {
    public EulaHandler(@NonNull final AppContext ctx) {
        super(ctx, EventType.LMB_ACC_EULA);
    }

    @Override
    public HandlerEvent createEvent(@NonNull final AccessibilityService service,
                                    @NonNull final ForegroundTracker fgTracker,
                                    @NonNull final EventSnapshot event,
                                    @NonNull final String packageName,
                                    @NonNull final NodeFeatureCounter counter) {
        // End user license agreements have:
        // - at least one clickable UI element
        // - at least 10 secondary keywords
        // - no input fields
        if (!counter.isCollected()
                || counter.getClickableCount() == 0
                || counter.getInputCount() != 0
                || counter.getSecondaryWordCount() < 10) {
            return null;
        }

        // Example: a screen with one button and 10 secondary keywords passes; 9 keywords, or any
        // input field, returns null.
        final HandlerEvent result = new HandlerEvent(this, packageName, event);
        result.putValue(EventKey.INTEGER_UI_BUTTONS, counter.getClickableCount());
        result.putValue(EventKey.INTEGER_UI_KEYWORDS, counter.getSecondaryWordCount());

        return result;
    }
}
