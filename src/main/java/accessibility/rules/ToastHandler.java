package accessibility.rules;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;

import java.util.List;

import accessibility.handlers.HandleResult;
import accessibility.handlers.HandlerEvent;
import accessibility.handlers.ThrottledHandler;
import app.accessibility.EventSnapshot;
import app.context.AppContext;
import app.core.EntityExtractor;
import app.events2.EventKey;
import app.events2.EventType;
import app.screen.ForegroundTracker;

/**
 * Reports {@code TYPE_NOTIFICATION_STATE_CHANGED} events for toasts.
 */
public final class ToastHandler extends ThrottledHandler {
    public ToastHandler(@NonNull final AppContext ctx) {
        super(ctx, EventType.LMB_ACC_TOAST);
    }

    /**
     * Only toast notification events with at least one text entry produce an event; everything
     * else yields an empty result.
     */
    @NonNull
    @Override
    public HandleResult process(@NonNull final ForegroundTracker fgTracker,
                                @NonNull final AccessibilityService service,
                                @NonNull final EventSnapshot event) {
        final HandlerEvent result;
        if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED
                && event.getClassName().equals("android.widget.Toast")) {
            final List<CharSequence> texts = event.getText();
            // A null or empty text list leaves nothing to checksum, so no event is produced.
            result = texts != null && texts.size() > 0 ? buildToastResult(event, texts) : null;
        }
        else {
            result = null;
        }

        return new HandleResult(result);
    }

    /**
     * The event belongs to the toast's package and carries only a checksum of the text. Entries
     * are joined with no separator, so ["Saved", "!"] is checksummed as "Saved!".
     */
    @NonNull
    public final HandlerEvent buildToastResult(@NonNull final EventSnapshot event,
                                               @NonNull final List<CharSequence> texts) {
        final HandlerEvent result = new HandlerEvent(this, event.getPackageName(), event);
        final long crc = EntityExtractor.checksum(String.join("", texts));
        result.putValue(EventKey.LONG_TEXT_CRC, crc);
        return result;
    }
}
