package accessibility.handlers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.accessibility.EventSnapshot;
import app.events2.AppSnapshot;
import app.events2.EventKey;

/**
 * The behaviour event a handler builds for one accessibility event: an {@link AppSnapshot} of the
 * handler's type for the given package (null when the package is not known yet).
 */
public class HandlerEvent extends AppSnapshot {
    @NonNull
    public final ThrottledHandler handler;
    @NonNull
    public final EventSnapshot snapshot;
    public boolean flagged = false;
    public boolean reported = false;

    public HandlerEvent(@NonNull ThrottledHandler handler, @Nullable String packageName,
                        @NonNull EventSnapshot snapshot) {
        super(handler.getKey(), packageName);
        this.handler = handler;
        this.snapshot = snapshot;
    }

    @NonNull
    public HandlerEvent put(@NonNull EventKey key, Object value) {
        putValue(key, value);
        return this;
    }

    /** Stores the value's string form; a null value is skipped. */
    @NonNull
    public HandlerEvent putObject(@NonNull EventKey key, @Nullable Object value) {
        putValue(key, value != null ? value.toString() : null);
        return this;
    }

    /** Stores the value's string form; a null value is skipped. */
    @NonNull
    public HandlerEvent putAsString(@NonNull EventKey key, @Nullable Object value) {
        return putObject(key, value);
    }

    public void markFlagged() {
        flagged = true;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void markReported() {
        reported = true;
    }

    public boolean isReported() {
        return reported;
    }

    @NonNull
    public EventSnapshot getSnapshot() {
        return snapshot;
    }
}
