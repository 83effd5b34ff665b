package accessibility.rules;

import android.accessibilityservice.AccessibilityService;

import androidx.annotation.NonNull;

import accessibility.handlers.HandlerEvent;
import accessibility.handlers.NodeTextHandler;
import accessibility2.PackageHistory;
import app.accessibility.EventSnapshot;
import app.accessibility.NodeFeatureCounter;
import app.context.AppContext;
import app.events2.EventKey;
import app.events2.EventType;
import app.screen.ForegroundTracker;

/**
 * Reports payment screens, judged from node feature counts.
 */
public final class PaymentHandler extends NodeTextHandler {
    public PaymentHandler(@NonNull final AppContext ctx) {
        super(ctx, EventType.LMB_ACC_PAYMENT);
    }

    @Override
    public HandlerEvent createEvent(@NonNull final AccessibilityService service,
                                    @NonNull final ForegroundTracker fgTracker,
                                    @NonNull final EventSnapshot event,
                                    @NonNull final String packageName,
                                    @NonNull final NodeFeatureCounter counter) {
        // Payment screens have at least one clickable UI element, three input fields and two
        // tertiary keywords.
        if (!counter.isCollected()
                || counter.getClickableCount() == 0
                || counter.getInputCount() < 3
                || counter.getTertiaryWordCount() < 2) {
            return null;
        }

        // Example: 1 button, 3 inputs and 2 tertiary keywords pass; 2 inputs or a single keyword
        // return null.
        final HandlerEvent result = new HandlerEvent(this, packageName, event);
        result.putValue(EventKey.INTEGER_UI_INPUT_FIELDS, counter.getInputCount());
        result.putValue(EventKey.INTEGER_UI_BUTTONS, counter.getClickableCount());
        result.putValue(EventKey.INTEGER_UI_KEYWORDS, counter.getTertiaryWordCount());
        result.putValue(EventKey.ARRAY_KEYWORDS, counter.getTertiaryWordMatches());

        final PackageHistory history = PackageHistory.getInstance();
        final PackageHistory.HistoryEntry entry = history.findRecentEntry(packageName);
        // The age is added only when history has a recent entry for the package.
        if (entry != null) {
            result.putValue(EventKey.LONG_TIME_SINCE_LAST_FOREGROUND, entry.getAgeMillis());
        }

        return result;
    }
}
