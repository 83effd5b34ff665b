package app.monitor;

import androidx.annotation.NonNull;

import app.events2.EventType;
import app.context.AppContext;
import app.logging.LmbLogger;

import java.util.Collections;
import java.util.HashSet;

/**
 * Declares only the LMB_DSTATE_PLAYPROTECT event type. Its session and disableRecreate hooks are
 * empty, so this class dispatches nothing by itself.
 */
public class PlayProtectMonitor extends BaseFeature {
    public static final String TAG = LmbLogger.getInstance().getTag(PlayProtectMonitor.class);
    public static final String EMPTY = "";
    public static PlayProtectMonitor instance;
    /**
     * -1 marks that no state has been recorded.
     */
    public int lastState = -1;
    public boolean enabled = true;

    public PlayProtectMonitor() {
        super(new HashSet<>(Collections.singletonList(EventType.LMB_DSTATE_PLAYPROTECT)));
    }

    /**
     * Retrieves an existing instance of the class or, if none
     * exists, it creates a new one and returns it to the caller.
     * The single instances is created in a thread safe manner in case
     * the instance does not already exist
     *
     * @return the {@link PlayProtectMonitor} singleton instance
     */
    @NonNull
    public static synchronized PlayProtectMonitor getInstance() {
        if (instance == null) {
            instance = new PlayProtectMonitor();
        }

        return instance;
    }

    @Override
    public void onSessionStart(AppContext context) {
    }

    @Override
    public synchronized void onSessionEnd(AppContext context) {
    }

    @Override
    public synchronized void disableRecreate() {
    }
}
