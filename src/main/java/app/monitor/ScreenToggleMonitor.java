package app.monitor;

import androidx.annotation.NonNull;

import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.context.AppContext;

import java.util.Collections;
import java.util.HashSet;

import vd.ScreenListener;
import vd.ScreenState;
import vd.ScreenStateMonitor;

/**
 * Dispatches state 1 when the screen is on and unlocked, and 0 when it is off. Other screen states
 * dispatch nothing.
 */
public class ScreenToggleMonitor extends BaseFeature implements ScreenListener {
    public static ScreenToggleMonitor instance;

    public ScreenToggleMonitor() {
        super(new HashSet<>(Collections.singletonList(EventType.LMB_GLOBAL_SCREEN_TOGGLE)));
    }

    /**
     * Creates a new instance of the class or returns an already
     * existing one. The single instances is created in a thread
     * safe manner in case the instance does not already exist
     *
     * @return the {@link ScreenToggleMonitor} singleton instance
     */
    @NonNull
    public synchronized static ScreenToggleMonitor getInstance() {
        if (instance == null) {
            instance = new ScreenToggleMonitor();
        }

        return instance;
    }

    @Override
    public void onScreenStateChanged(@NonNull ScreenState state) {
        if (state == ScreenState.SCREEN_STATE_ON_AND_UNLOCKED) {
            dispatchEvent(new AppSnapshot(EventType.LMB_GLOBAL_SCREEN_TOGGLE, null)
                .putValue(EventKey.INTEGER_STATE, 1));
        } else if (state == ScreenState.SCREEN_STATE_OFF) {
            dispatchEvent(new AppSnapshot(EventType.LMB_GLOBAL_SCREEN_TOGGLE, null)
                .putValue(EventKey.INTEGER_STATE, 0));
        }
    }

    @Override
    public void onSessionStart(AppContext context) {
        // Removes the listener that onSessionEnd adds. Both use the same instance, so the removal
        // matches.
        ScreenStateMonitor.getInstance(context).removeListener(this);
    }

    @Override
    public synchronized void onSessionEnd(AppContext context) {
        ScreenStateMonitor.getInstance(context).addListener(this);
    }
}
