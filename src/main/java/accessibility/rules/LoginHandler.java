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
 * Reports login screens: a fully collected counter with at least one clickable element and at
 * least one password field.
 */
public final class LoginHandler extends NodeTextHandler {
    public LoginHandler(@NonNull final AppContext ctx) {
        super(ctx, EventType.LMB_ACC_LOGIN);
    }

    @Override
    public HandlerEvent createEvent(@NonNull final AccessibilityService service,
                                    @NonNull final ForegroundTracker fgTracker,
                                    @NonNull final EventSnapshot event,
                                    @NonNull final String packageName,
                                    @NonNull final NodeFeatureCounter counter) {
        // Login activities have at least:
        // - one clickable UI element
        // - a password input type
        if (!counter.isCollected()
                || counter.getClickableCount() == 0
                || counter.getPasswordCount() <= 0) {
            return null;
        }

        // The age is added to the event only when a recent history entry exists; otherwise the key
        // is absent.
        final PackageHistory history = PackageHistory.getInstance();
        final PackageHistory.HistoryEntry entry = history.findRecentEntry(packageName);
        final HandlerEvent result = new HandlerEvent(this, packageName, event);
        result.putValue(EventKey.INTEGER_UI_INPUT_FIELDS, counter.getInputCount());
        result.putValue(EventKey.INTEGER_UI_PASSWORD_FIELDS, counter.getPasswordCount());
        result.putValue(EventKey.INTEGER_UI_BUTTONS, counter.getClickableCount());
        result.putValue(EventKey.INTEGER_UI_CHECKBOXES, counter.getCheckableCount());
        result.putValue(EventKey.INTEGER_UI_KEYWORDS, counter.getPrimaryWordCount());
        result.putValue(EventKey.ARRAY_KEYWORDS, counter.getSecondaryWordMatches());
        // Email and phone field counts come from the special input and input class counters
        // respectively.
        result.putValue(EventKey.INTEGER_UI_EMAIL_FIELDS, counter.getSpecialInputCount());
        result.putValue(EventKey.INTEGER_UI_PHONE_FIELDS, counter.getInputClassCount());
        result.putValue(EventKey.BOOLEAN_IS_OVERLAY, fgTracker.isEditingText(packageName));

        if (entry != null) {
            result.putValue(EventKey.LONG_TIME_SINCE_LAST_FOREGROUND, entry.getAgeMillis());
        }

        return result;
    }
}
