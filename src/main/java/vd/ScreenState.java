package vd;

/** The screen states that ScreenStateMonitor reports. */
public enum ScreenState {
    SCREEN_STATE_OFF,
    SCREEN_STATE_ON_AND_UNLOCKED
}
