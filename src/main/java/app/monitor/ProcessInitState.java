package app.monitor;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.core.ProcessUtils;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;

import java.util.Collections;
import java.util.HashSet;

/**
 * Reports the initialization of the current process.
 */
public class ProcessInitState extends BaseFeature {
    /**
     * Shared instance; it is cleared by resetInstance and by onSessionStart, so the next
     * getInstance call creates a fresh object.
     */
    public static ProcessInitState instance;

    public ProcessInitState() {
        super(new HashSet<>(Collections.singletonList(EventType.LMB_GLOBAL_LAMBADA_INIT)));
    }

    public static void resetInstance() {
        instance = null;
    }

    @NonNull
    public synchronized static ProcessInitState getInstance() {
        if (instance == null) {
            instance = new ProcessInitState();
        }
        return instance;
    }

    public void initProcessState() {
        sendInitEvent();
    }

    public final void sendInitEvent() {
        // The event carries no package name and is not flagged as an init-state event, so only the
        // process suffix and pid identify it.
        AppSnapshot event = new AppSnapshot(EventType.LMB_GLOBAL_LAMBADA_INIT, null, false);
        event.putValue(EventKey.STRING_PROCESS_NAME, ProcessUtils.getProcessSuffix(AppContext.requireInstance()));
        event.putValue(EventKey.STRING_PROCESS_ID, ProcessUtils.getPidString());
        dispatchEvent(event);
    }

    @Override
    public void onSessionStart(AppContext context) {
        instance = null;
    }

    @Override
    public void onSessionEnd(AppContext context) {
        // noop
    }
}
