package vd;

import androidx.annotation.NonNull;

/** Hears each screen-state change that ScreenStateMonitor sees. */
public interface ScreenListener {
    void onScreenStateChanged(@NonNull ScreenState screenState);
}
