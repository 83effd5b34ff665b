package com.lantavia.lambada.shared.screen;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.support2.Bootstrap;
import app.logging.LmbLogger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import vd.ScreenState;
import vd.ScreenStateMonitor;

/**
 * This class receives broadcasts for screen actions.
 * It needs to be registered for receiving broadcast events by the AppContext.
 */
public class ScreenToggleBroadcastReceiver extends BroadcastReceiver {

    /**
     * Both register and isScreenAction use this set, so adding an action here both subscribes to
     * it and accepts it.
     */
    public static final Set<String> screenActions = new HashSet<>(
            Arrays.asList(
                    Intent.ACTION_SCREEN_ON,
                    Intent.ACTION_SCREEN_OFF,
                    Intent.ACTION_USER_PRESENT
            )
    );

    public final LmbLogger registry;
    public final String tag;

    public final AppContext deviceState;
    public final ScreenStateMonitor listener;
    public final KeyguardManager keyguardManager;

    /**
     * The receiver starts as on and unlocked, so the first SCREEN_OFF always counts as a change.
     */
    @NonNull public ScreenState screenState;

    /**
     * Values are SystemClock.elapsedRealtime milliseconds, which include deep sleep and are not
     * wall-clock time. screenOffTime stays null until the first screen-off.
     */
    public Long screenOnTime;
    public Long screenOffTime;

    public Looper looper;

    public ScreenToggleBroadcastReceiver(
            @NonNull AppContext deviceState,
            @NonNull ScreenStateMonitor listener
    ) {
        this.registry = LmbLogger.getInstance();
        this.tag = registry.getTag(this);

        this.deviceState = deviceState;
        this.listener = listener;
        this.keyguardManager = deviceState.getKeyguardManager();
        this.screenState = ScreenState.SCREEN_STATE_ON_AND_UNLOCKED;
        this.screenOnTime = SystemClock.elapsedRealtime();
    }

    public Long getScreenOffTime() {
        return screenOffTime;
    }

    public Long getScreenOnTime() {
        return screenOnTime;
    }

    @NonNull
    public ScreenState getScreenState() {
        return screenState;
    }

    public final boolean isScreenAction(String action) {
        if (action == null) {
            return false;
        }

        return screenActions.contains(action);
    }

    /**
     * Each call starts another handler thread and registers again, and looper keeps only the
     * latest one, so call this once.
     */
    public synchronized void register() {
        IntentFilter filter = new IntentFilter();

        for (String action : screenActions) {
            filter.addAction(action);
        }

        HandlerThread handlerThread = new HandlerThread("LAMBADA_SCREEN_TOGGLE_RECEIVER_HANDLER_THREAD");
        handlerThread.start();

        looper = handlerThread.getLooper();

        Handler handler = new Handler(looper);
        deviceState.registerCompatReceiverWithPermissionFlags(this, filter, null, handler, true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bootstrap.start(context);

        String action = intent.getAction();

        // SCREEN_OFF moves to off unless the screen is already off. SCREEN_ON and USER_PRESENT
        // move to on-and-unlocked only from another state, and only once the keyguard is unlocked.
        // So SCREEN_ON on a locked device waits for USER_PRESENT. The listener hears only real
        // transitions.
        if (isScreenAction(action)) {
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (this.screenState == ScreenState.SCREEN_STATE_OFF) {
                    // already off
                    return;
                }
                screenState = ScreenState.SCREEN_STATE_OFF;
                screenOffTime = SystemClock.elapsedRealtime();

            } else if (this.screenState == ScreenState.SCREEN_STATE_ON_AND_UNLOCKED ||
                    keyguardManager.isKeyguardLocked()) {
                // state unchanged
                return;
            } else {
                screenState = ScreenState.SCREEN_STATE_ON_AND_UNLOCKED;
                screenOnTime = SystemClock.elapsedRealtime();
            }

            listener.onScreenStateChanged(screenState);
        }
    }
}
