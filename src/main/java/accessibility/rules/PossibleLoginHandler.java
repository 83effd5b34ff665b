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
 * PossibleLoginHandler reports a possible login screen: one with one or two phone inputs or
 * exactly one email input, and at most five clickable UI elements.
 */
public final class PossibleLoginHandler extends NodeTextHandler {
    public PossibleLoginHandler(@NonNull final AppContext ctx) {
        super(ctx, EventType.LMB_ACC_POSSIBLE_LOGIN);
    }

    @Override
    public HandlerEvent createEvent(@NonNull final AccessibilityService service,
                                    @NonNull final ForegroundTracker fgTracker,
                                    @NonNull final EventSnapshot event,
                                    @NonNull final String packageName,
                                    @NonNull final NodeFeatureCounter counter) {

        // A clickable count of zero is rejected here, so together with isLoginLike the accepted
        // clickable range is 1 to 5.
        if (!counter.isCollected() || counter.getClickableCount() == 0 || !isLoginLike(counter)) {
            return null;
        }

        final HandlerEvent result = new HandlerEvent(this, packageName, event);
        result.putValue(EventKey.INTEGER_UI_INPUT_FIELDS, counter.getInputCount());
        result.putValue(EventKey.INTEGER_UI_BUTTONS, counter.getClickableCount());
        result.putValue(EventKey.INTEGER_UI_EMAIL_FIELDS, counter.getSpecialInputCount());
        result.putValue(EventKey.INTEGER_UI_PHONE_FIELDS, counter.getInputClassCount());

        return result;
    }

    /**
     * Example: 2 phone inputs with 5 clickables pass. 3 phone inputs and no email input fail, and
     * so does any screen with 6 clickables. Two email inputs pass only if there are also 1 or 2
     * phone inputs.
     */
    public final boolean isLoginLike(@NonNull final NodeFeatureCounter counter) {
        final boolean isEmailOrPhoneField =
                (counter.getInputClassCount() > 0 && counter.getInputClassCount() <= 2)
                        || counter.getSpecialInputCount() == 1;
        return isEmailOrPhoneField && counter.getClickableCount() <= 5;
    }
}
