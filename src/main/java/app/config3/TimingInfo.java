package app.config3;

import androidx.annotation.NonNull;

import accessibility2.AppSession;
import app.context.AppContext;

/**
 * The times the accessibility malfunction check compares, read from a session: the last
 * screen-on time (size), the last screen-off time (last update) and the current time (start
 * time), plus the session's context.
 */
public final class TimingInfo {
    @NonNull
    public final AppSession session;

    public TimingInfo(@NonNull AppSession session) {
        this.session = session;
    }

    /** The last time the screen turned on. */
    public long getSize() {
        return session.getStartTime();
    }

    /** The last time the screen turned off. */
    public long getLastUpdate() {
        return session.getEndTime();
    }

    /** The time of the check. */
    public long getStartTime() {
        return session.getDuration();
    }

    @NonNull
    public AppContext getInfo() {
        return session.getApp();
    }
}
