/*
 * Shows and hides a lock screen through a bare host activity, EmptyActivity. One static
 * controller, created by initialize, holds the PollingEngine, the current LockScreen and a visible
 * flag. showLockScreen launches the activity after 200 ms, and the activity's onCreate calls show,
 * which builds the LockScreen and starts polling. hideLockScreen calls hide and sends a local
 * "LOCK_ACTIVITY_HIDE" broadcast that makes the activity finish. If initialize has not run, the
 * activity finishes at once.
 */
package com.lantavia.applock.sdk.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bd.android.shared.DebugLog;

import applock.FragmentIds;
import applock.LayoutIds;

import lockscreen.LockScreenListener;

import polling.PollingEngine;

import lockui.LockFragment;

public class HybridController implements LockScreenListener {

    private static final String TAG = LockScreenConfig.DEFAULT.getTagPrefix() + HybridController.class.getSimpleName();

    private static HybridController instance = null;
    /**
     * True from show until hide; it stops a second LockScreen from being built while one is
     * already shown.
     */
    private boolean visible;
    private PollingEngine poller;
    private LockScreen lockScreen;

    private HybridController(PollingEngine poller) {
        this.poller = poller;
    }

    /**
     * Does nothing while visible; the poller is started only after the LockScreen is displayed.
     */
    private void show(Context context) {
        if (!visible) {
            boolean hybrid = true;
            boolean showBackground = true;
            boolean allowHideOnUnlock = true;
            LockScreenConfig config = new LockScreenConfig(context, poller);
            lockScreen = new LockScreen(showBackground, allowHideOnUnlock, hybrid, config);
            lockScreen.show(context);
            visible = true;
            poller.start();
        }
    }

    /**
     * Does nothing if no LockScreen was ever made; lockScreen is kept after hiding, so a repeated
     * hide calls hide on it again.
     */
    private void hide(Context context) {
        if (lockScreen != null) {
            lockScreen.hide(context);
            visible = false;
        }
    }

    /**
     * Only the first call takes effect; later pollers are ignored until reset clears the instance.
     */
    public static void initialize(PollingEngine poller) {
        if (instance == null) {
            instance = new HybridController(poller);
        }
    }

    public static class EmptyActivity extends AppCompatActivity {
        BroadcastReceiver hideReceiver;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            DebugLog.v(HybridController.getTag(), "HybridController - activity created");
            // With no controller there is nothing to show, so the activity closes straight away.
            if (HybridController.peekInstance() != null) {
                setContentView(LayoutIds.LOCK_SCREEN);

                HybridController.showOn(HybridController.peekInstance(), this);
                // When the activity is recreated from saved state, the fragment manager restores
                // LockFragment by itself, so adding it only on a fresh start avoids two copies.
                if (savedInstanceState == null) {
                    getSupportFragmentManager().beginTransaction()
                            .setReorderingAllowed(true)
                            .add(FragmentIds.CONTAINER, LockFragment.class, null)
                            .commit();
                }

                IntentFilter filter = new IntentFilter();
                filter.addAction("LOCK_ACTIVITY_HIDE");
                // The receiver unregisters itself before finishing, so onDestroy finds it null and
                // does not unregister it a second time.
                hideReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals("LOCK_ACTIVITY_HIDE")) {
                            if (hideReceiver != null) {
                                LocalBroadcastManager.getInstance(EmptyActivity.this).unregisterReceiver(hideReceiver);
                                hideReceiver = null;
                            }
                            finish();
                            // Zero animations make the close instant, matching the NO_ANIMATION
                            // flag used at launch.
                            overridePendingTransition(0, 0);
                        }
                    }
                };
                LocalBroadcastManager.getInstance(this).registerReceiver(hideReceiver, filter);
            } else {
                finish();
            }
        }

        @Override
        public void onDestroy() {
            DebugLog.v(HybridController.getTag(), "HybridController - activity destroyed");
            // Covers an activity that ends without the hide broadcast, such as the finish in
            // onConfigurationChanged.
            if (hideReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(hideReceiver);
                hideReceiver = null;
            }
            super.onDestroy();
        }

        @Override
        public void onConfigurationChanged(android.content.res.Configuration newConfig)
        {
            // The activity finishes instead of adapting in place, hides the current lock screen so
            // visible resets to false, and relaunches with its own intent; the new onCreate then
            // shows a fresh LockScreen.
            finish();

            if (HybridController.peekInstance() != null) {
                HybridController.hideOn(HybridController.peekInstance(), this);
                startActivity(getIntent());
            }

            super.onConfigurationChanged(newConfig);
        }
    }

    private static void launchActivity(Context context, Intent intent) {
        context.startActivity(intent);
        DebugLog.v(TAG, "HybridController - activity start called with 200ms delay");
    }

    @Override
    public void showLockScreen(Context context) {
        Intent dialogIntent = new Intent(context, EmptyActivity.class);
        // NEW_TASK is needed because the context passed in may not be an activity.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);

        final int DELAY_MS = 200;

        Handler h = new Handler(Looper.getMainLooper());
        // The launch runs on the main thread 200 ms later, with the context and intent captured in
        // the lambda.
        h.postDelayed(() -> launchActivity(context, dialogIntent), DELAY_MS);
    }

    @Override
    public void hideLockScreen(Context context) {
        // Hides directly as well as broadcasting, so the controller's state resets even when no
        // activity is alive to receive the broadcast.
        hide(context);

        Intent closeActivityIntent = new Intent("LOCK_ACTIVITY_HIDE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(closeActivityIntent);
    }

    static void showOn(HybridController instance, Context context) {
        instance.show(context);
    }

    static void hideOn(HybridController instance, Context context) {
        instance.hide(context);
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Behaves the same as getInstance; it returns null before initialize or after reset.
     */
    static HybridController peekInstance() {
        return instance;
    }

    public static HybridController getInstance() {
        return instance;
    }

    /**
     * Also clears the static instance, so the next initialize builds a new controller; the poller
     * is dropped here but not stopped.
     */
    public void reset() {
        poller = null;
        lockScreen = null;
        instance = null;
    }

}
