/*
 * Full-screen lock overlay added straight to the WindowManager rather than placed in an activity
 * layout. The constructor picks the window type and flags for the Android version and security
 * patch. onAttach inflates the lock layout, wires the unlock button and touch handling, and adds
 * the view; onDetach removes it and drops the observer. While the biometric unlock screen is
 * visible, an observer on the shared repository hides the watermark and unlock button and shows an
 * info message when needed.
 */
package com.lantavia.applock.sdk.internal.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.Observer;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.sphoto.SPhotoManager;
import com.lantavia.applock.sdk.internal.PollingService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import resources.Ids;
import resources.Layouts;
import resources.Strings;

import antitheft2.AppLockHelper;
import antitheft2.AppLockManager;
import antitheft2.BiometricsPrompt;
import antitheft2.BiometricsRepositoryProvider;

import app.module2.ViewProvider;
import app.module2.LifecycleListener;

import app.ui2.LockScreenController;

@SuppressLint("StaticFieldLeak")
@SuppressWarnings("FieldCanBeLocal")
public class LockView implements ViewProvider, LifecycleListener {

    /**
     * Security patch months, as year-and-month digits, that use the overlay type even though they
     * are older than 202006.
     */
    public static final List<Integer> SUPPORTED_PATCH_LEVELS = Arrays.asList(201810, 201909, 201910, 201907, 201912, 202001, 202004, 202005, 201908);

    public boolean fullScreen;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public View view;
    public boolean hasBackButton;
    public boolean useSurfaceLock;
    /**
     * Static flag read by PollingService when it chooses foreground types; this class never sets
     * it.
     */
    public static boolean isShowing = false;
    public LockScreenController listener;
    public Observer<Boolean> visibilityListener;

    public LockView(boolean fullScreen, boolean hasBackButton,
                    boolean useSurfaceLock,
                    LockScreenController listener) {

        // FLAG_SECURE blocks screenshots of the lock screen unless verbose logging is on.
        int neverSetDateFlag = 0;
        if (!BDUtils.isVerboseLoggingEnabled()) {
            neverSetDateFlag = WindowManager.LayoutParams.FLAG_SECURE;
        }

        // A view that is not full screen is not focusable, so key input goes to the window
        // beneath.
        int isAlertFlag = fullScreen ? 0 : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        this.fullScreen = fullScreen;
        int patch;
        int activityType;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            activityType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // The patch string's first seven characters with the dash removed give year and month:
            // "2019-10-05" becomes "2019-10", then 201910.
            String patchStr = android.os.Build.VERSION.SECURITY_PATCH.substring(0, 7).replaceAll("-", "");
            patch = Integer.parseInt(patchStr);
            // On Android 9 and 10, a patch older than 202006 that is not in the list gets window
            // type 2037; every other patch uses the overlay type.
            if (patch < 202006 && !SUPPORTED_PATCH_LEVELS.contains(patch)) {
                // window type 2037, used on older security patches
                activityType = 2037;
            } else {
                activityType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
        } else {
            activityType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        // The window fills the screen at 0,0. WATCH_OUTSIDE_TOUCH makes outside taps arrive as
        // ACTION_OUTSIDE, and SHOW_WHEN_LOCKED, TURN_SCREEN_ON and KEEP_SCREEN_ON keep the window
        // visible over the keyguard.
        layoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                0,
                activityType,
                isAlertFlag | neverSetDateFlag | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, PixelFormat.RGBA_8888);
        this.hasBackButton = hasBackButton;
        this.useSurfaceLock = useSurfaceLock;
        this.listener = listener;
    }


    @Override
    public boolean isEnabled() {
        // Reports the back-button setting as the provider's enabled state.
        return hasBackButton;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onAttach(final Context context) {
        // A view from an earlier attach is removed first, so attaching twice replaces the view
        // rather than stacking it.
        if (view != null) {
            windowManager.removeView(view);
        }

        if (fullScreen) {
            AppLockHelper.setShowing(true, "show");
        }

        // Application-context services are used so the window does not depend on the caller's
        // activity.
        windowManager = ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        LayoutInflater layoutInflater = ((LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        view = layoutInflater.inflate(Layouts.lockScreen, null);

        // The {company_name} placeholder in the description is replaced with the company name
        // string.
        String description = context.getString(Strings.lockDescription).replace("{company_name}", context.getString(Strings.companyName));
        ((TextView) view.findViewById(Ids.description)).setText(description);

        // The unlock button and visibility observer are wired only when disableLockIfSafe returns
        // true; otherwise visibilityListener stays null.
        if (BiometricsPrompt.disableLockIfSafe(context)) {
            setupViews(context);
        }
        setupTouchListener(context);

        // The view is added before it is brought to the front and focused, and listener.show is
        // called once it is on screen.
        windowManager.addView(view, layoutParams);

        if (fullScreen) {
            view.bringToFront();
            view.requestFocus();
        }
        listener.show(this);
    }

    @Override
    public void onDetach(Context context) {
        // Does nothing when no view is attached, so detaching again has no effect.
        if (view != null) {
            if (useSurfaceLock) {
                AtomicBoolean surfaceActiveLock = SPhotoManager.surfaceActiveLock;
                // The view is removed and the flag cleared while holding SPhotoManager's lock, so
                // code synchronized on that lock sees both changes together.
                synchronized (surfaceActiveLock) {
                    windowManager.removeView(view);
                    surfaceActiveLock.set(false);
                }
            } else {
                windowManager.removeView(view);
            }

            // observeForever is not bound to a lifecycle, so the observer has to be removed here.
            BiometricsRepositoryProvider.getRepository().getUnlockScreenVisible().removeObserver(visibilityListener);
            listener.onContainerChanged(this);

            view = null;

            if (fullScreen) {
                AppLockHelper.setShowing(false, "hide");
            }
        }
    }

    public final void setupViews(final Context context) {
        final Button button = (Button) view.findViewById(Ids.unlockButton);
        AppCompatTextView infoTV = (AppCompatTextView) view.findViewById(Ids.infoText);
        button.setText(BiometricsPrompt.getDefaultLockTitle());
        // Tapping sets the unlock screen visible, which fires the observer below with true.
        button.setOnClickListener(v -> BiometricsRepositoryProvider.getRepository().setUnlockScreenVisible(true));

        final View watermark = view.findViewById(Ids.watermark);
        final View watermarkContainer = view.findViewById(Ids.watermarkContainer);
        visibilityListener = visible -> {

            // If the context is an EmptyActivity that has been destroyed, a new one is started to
            // host the lock again.
            if (context instanceof HybridController.EmptyActivity && ((HybridController.EmptyActivity) context).isDestroyed()) {
                context.startActivity(new Intent(context, HybridController.EmptyActivity.class));
            }

            watermark.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
            watermarkContainer.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);

            AppLockManager appLockManager = AppLockManager.getInstance();
            boolean showInfoMessage = appLockManager.shouldShowInfoMessage();
            boolean smartLockEnabled = appLockManager.isSmartLockEnabled();

            // The unlock button shows only when the unlock screen is hidden, disableLockIfSafe is
            // true and smart lock is off.
            button.setVisibility(!visible && BiometricsPrompt.disableLockIfSafe(context) && !smartLockEnabled ? View.VISIBLE : View.INVISIBLE);

            if (!visible) {
                if (showInfoMessage || smartLockEnabled) {
                    infoTV.setVisibility(View.VISIBLE);

                    // Smart lock is switched off after its message is shown, so on later updates
                    // the unlock button can appear again.
                    if (smartLockEnabled) {
                        appLockManager.setSmartLockEnabled(false);
                    }
                }
            }
        };

        BiometricsRepositoryProvider.getRepository().getUnlockScreenVisible().observeForever(visibilityListener);
    }

    public final void setupTouchListener(final Context context) {
        view.setOnTouchListener((v, event) -> {
            // Outside touches arrive because of FLAG_WATCH_OUTSIDE_TOUCH, and 200 ms later the
            // device goes to the home screen.
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                BDUtils.logDebugDebug("LockViewHelper", "Detected press outside the view!");
                PollingService.logTagged("LockViewHelper", "Detected press outside the view!");
                new Handler(Looper.getMainLooper()).postDelayed(() -> SharedUtils.goHome(context), 200);
            }
            // Every touch on the lock view is consumed, so it is not passed on.
            return true;
        });
    }

}
