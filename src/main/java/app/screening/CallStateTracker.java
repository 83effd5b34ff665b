package app.screening;

import androidx.annotation.NonNull;

import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import call.screening.CallInfo;

import java.util.HashSet;

/**
 * Tracks the ids of off-hook calls and the id now ringing. Every change happens under lock because
 * callbacks come from several entry points.
 */
public class CallStateTracker implements CallStateListener {
    private String ringingCallId = null;

    private final ExceptionReporter errorLogger = ExceptionReporter.getInstance();
    private final LmbLogger log = LmbLogger.getInstance();
    private final String tag = log.getTag(CallStateTracker.class);

    private final HashSet<String> activeCallIds = new HashSet<>();
    private final Object lock = new Object();

    @Override
    public void onOffhook(@NonNull CallInfo callInfo) {
        synchronized (lock) {
            String id = callInfo.getHandleInfo().getId();
            activeCallIds.add(id);
            // Going off hook clears the ringing id, whichever call it belonged to.
            ringingCallId = null;
        }
    }

    @Override
    public void onRinging(@NonNull CallInfo callInfo) {
        synchronized (lock) {
            ringingCallId = callInfo.getHandleInfo().getId();
        }
    }

    @Override
    public void onIdle(@NonNull CallInfo callInfo) {
        synchronized (lock) {
            String id = callInfo.getHandleInfo().getId();
            activeCallIds.remove(id);
            // Idle clears the ringing id only for that same call; idle for another call leaves it.
            if (ringingCallId != null) {
                if (ringingCallId.equals(id)) {
                    ringingCallId = null;
                }
            }
        }
    }
}
