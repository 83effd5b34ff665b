/*
 * Shows the lock screen through a helper activity. onAttach starts EmptyActivity after 200 ms; the
 * activity builds and attaches a LockView through the shared controller and adds a biometric
 * fragment. onDetach hides the view and sends LOCK_ACTIVITY_HIDE locally so the activity finishes.
 * The controller is a process-wide static set once by init and cleared by release, and isLockShown
 * keeps showLock from stacking a second LockView.
 */
package com.lantavia.applock.sdk.internal.ui;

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

import com.bd.android.shared.BDUtils;
import com.lantavia.applock.sdk.internal.PollingService;

import app.module2.LifecycleListener;

import applock.engine.ApplockEngine;

import resources.Ids;
import resources.Layouts;

import app.ui2.LockScreenController;
import app.ui2.BiometricFragment;

public class HybridController implements LifecycleListener {

    private static final String LOCK_ACTIVITY_HIDE = "LOCK_ACTIVITY_HIDE";

    /**
     * Activity that hosts the lock screen; when no controller exists it finishes at once.
     */
    public static class EmptyActivity extends AppCompatActivity {

        public BroadcastReceiver hideReceiver;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            BDUtils.logDebugDebug("al-ui-LockUiHelperKt" + TAG, "HybridController - activity created");
            PollingService.logTagged("al-ui-LockUiHelperKt" + TAG, "HybridController - activity created");
            if (peekInstance() != null) {

                setContentView(Layouts.lockScreen);
                showLockFor(peekInstance(), this);

                // On recreation the fragment manager restores the fragment itself, so the fragment
                // is only added on first creation.
                if (savedInstanceState == null) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .setReorderingAllowed(true).add(Ids.fragmentContainer, BiometricFragment.class, null)
                            .commit();
                }

                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(LOCK_ACTIVITY_HIDE);
                hideReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The receiver unregisters itself before finishing, and setting the field
                        // to null stops onDestroy from unregistering it a second time.
                        if (intent.getAction().equals(LOCK_ACTIVITY_HIDE)) {
                            if (hideReceiver != null) {
                                LocalBroadcastManager.getInstance(EmptyActivity.this).unregisterReceiver(hideReceiver);
                                hideReceiver = null;
                            }
                            finish();
                            // Zero animations make the lock screen disappear without a transition.
                            overridePendingTransition(0, 0);
                        }
                    }
                };

                LocalBroadcastManager.getInstance(this).registerReceiver(hideReceiver, intentFilter);
            } else {
                finish();
            }

        }

        @Override
        public void onDestroy() {
            BDUtils.logDebugDebug("al-ui-LockUiHelperKt" + TAG, "HybridController - activity destroyed");
            PollingService.logTagged("al-ui-LockUiHelperKt" + TAG, "HybridController - activity destroyed");

            if (hideReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(hideReceiver);
                hideReceiver = null;
            }

            super.onDestroy();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // The activity finishes, the lock view is detached, and the same intent starts a fresh
            // activity so the lock is rebuilt for the new configuration.
            finish();
            if (peekInstance() != null) {
                hideLockFor(peekInstance(), this);
                startActivity(getIntent());
            }
            super.onConfigurationChanged(newConfig);
        }
    }

    private static final String TAG = "HybridController";

    public static HybridController instance;

    public ApplockEngine engine;
    public LockView lockView;
    public boolean isLockShown;
    private final Handler startHandler = new Handler(Looper.getMainLooper());

    public HybridController(ApplockEngine engine) {
        this.engine = engine;
    }

    /**
     * Later calls keep the first controller and ignore the engine passed in, until release clears
     * the instance.
     */
    public static void init(ApplockEngine engine) {
        if (instance == null) {
            instance = new HybridController(engine);
        }
    }

    public static HybridController getInstance() {
        return instance;
    }

    public static HybridController peekInstance() {
        return instance;
    }

    public static void showLockFor(HybridController controller, Context context) {
        controller.showLock(context);
    }

    public static void hideLockFor(HybridController controller, Context context) {
        controller.hideLock(context);
    }

    @Override
    public void onAttach(Context context) {
        Intent intent = new Intent(context, EmptyActivity.class);
        // NEW_TASK lets the activity start from a non-activity context such as the service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // The start runs on the main thread after 200 ms, and onDetach cancels it if it has not
        // run yet.
        startHandler.postDelayed(() -> {
            context.startActivity(intent);
            BDUtils.logDebugDebug("al-ui-LockUiHelperKt" + TAG, "HybridController - activity start called with 200ms delay");
            PollingService.logTagged("al-ui-LockUiHelperKt" + TAG, "HybridController - activity start called with 200ms delay");
        }, 200);
    }

    @Override
    public void onDetach(Context context) {
        // Cancelling the pending start first stops the activity from opening after the lock was
        // hidden.
        startHandler.removeCallbacksAndMessages(null);
        hideLock(context);
        Intent intent = new Intent(LOCK_ACTIVITY_HIDE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public final void showLock(Context context) {
        // The LockView is created full screen with a back button and surface lock, then attached,
        // and only then is the engine told the view is on screen.
        if (!isLockShown) {
            lockView = new LockView(true, true,
                    true, new LockScreenController(context, engine));
            lockView.onAttach(context);
            isLockShown = true;
            engine.onViewAttached();
        }
    }

    /**
     * Clears references only; it does not detach a view that is still shown.
     */
    public void release() {
        engine = null;
        lockView = null;
        instance = null;
    }

    public final void hideLock(Context context) {
        // The LockView object is kept after detaching, but the next showLock builds a new one
        // anyway.
        if (lockView != null) {
            lockView.onDetach(context);
            isLockShown = false;
        }
    }

}
