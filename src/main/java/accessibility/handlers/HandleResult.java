package accessibility.handlers;

import androidx.annotation.Nullable;

/**
 * What a handler returns for one event: an optional event to report and a status. Status 1 means
 * the handler consumed the event, so the handlers after it are not run for this event.
 */
public final class HandleResult {
    public static final int STATUS_CONTINUE = 0;
    public static final int STATUS_CONSUMED = 1;

    public final int status;
    @Nullable
    public final HandlerEvent event;

    public HandleResult(@Nullable HandlerEvent event) {
        this(STATUS_CONTINUE, event);
    }

    public HandleResult(int status, @Nullable HandlerEvent event) {
        this.status = status;
        this.event = event;
    }

    public int getStatus() {
        return status;
    }

    @Nullable
    public HandlerEvent getEvent() {
        return event;
    }

    public boolean isConsumed() {
        return status == STATUS_CONSUMED;
    }
}
