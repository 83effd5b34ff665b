package vd;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.context.AppContext;
import com.lantavia.lambada.shared.screen.ScreenToggleBroadcastReceiver;

/**
 * Tracks screen on/unlock and off through one registered ScreenToggleBroadcastReceiver and passes
 * each change on to its listeners. Times are SystemClock.elapsedRealtime milliseconds.
 */
public class ScreenStateMonitor implements ScreenListener {

    private static ScreenStateMonitor instance;

    private final ScreenToggleBroadcastReceiver receiver;
    private final Set<ScreenListener> listeners = new CopyOnWriteArraySet<>();

    private ScreenStateMonitor(@NonNull AppContext context) {
        receiver = new ScreenToggleBroadcastReceiver(context, this);
        receiver.register();
    }

    @NonNull
    public static synchronized ScreenStateMonitor getInstance(@NonNull AppContext context) {
        if (instance == null) {
            instance = new ScreenStateMonitor(context);
        }
        return instance;
    }

    public void addListener(@NonNull ScreenListener listener) {
        listeners.add(listener);
    }

    public void removeListener(@NonNull ScreenListener listener) {
        listeners.remove(listener);
    }

    /** Called by the receiver on each real transition. */
    @Override
    public void onScreenStateChanged(@NonNull ScreenState screenState) {
        for (ScreenListener listener : listeners) {
            listener.onScreenStateChanged(screenState);
        }
    }

    public boolean isScreenOn() {
        return receiver.getScreenState() == ScreenState.SCREEN_STATE_ON_AND_UNLOCKED;
    }

    @Nullable
    public Long getLastScreenOnTime() {
        return receiver.getScreenOnTime();
    }

    @Nullable
    public Long getLastScreenOffTime() {
        return receiver.getScreenOffTime();
    }

    /** Milliseconds since the screen was last turned on and unlocked, or null if unknown. */
    @Nullable
    public Long getTimeSinceUnlock() {
        Long onTime = receiver.getScreenOnTime();
        return onTime == null ? null : SystemClock.elapsedRealtime() - onTime;
    }

    /** Milliseconds since the screen last went off, or null before the first screen-off. */
    @Nullable
    public Long getTimeSinceScreenOff() {
        Long offTime = receiver.getScreenOffTime();
        return offTime == null ? null : SystemClock.elapsedRealtime() - offTime;
    }
}
