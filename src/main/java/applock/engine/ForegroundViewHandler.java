/*
 * Drives the app-lock overlay in response to EngineEvents, moving the ApplockEngine between
 * NOT_SHOWN and VISIBLE. register shows the lock screen for a locked foreground package,
 * unregister tears it down or advances the view sequence, run rechecks the foreground app, and
 * reset and complete detach everything. Two LockView instances share one LockScreenController.
 * lockView is attached first, focusView is added after a 500 delay, and lockView is removed 300
 * later, so focusView ends up alone.
 */
package applock.engine;

import android.content.Context;

import com.bd.android.shared.BDUtils;
import com.lantavia.applock.sdk.internal.PollingService;
import com.lantavia.applock.sdk.internal.ui.LockView;

import antitheft2.AppLockHelper;
import antitheft2.TrustedDeviceStore;

import app.module2.LifecycleListener;
import app.module2.Task2;
import app.ui2.LockScreenController;

public class ForegroundViewHandler implements Task2 {
	public final LockScreenController overlayManager;
	public LifecycleListener lockView;
	public LifecycleListener focusView;
	public Context appContext;
	public ApplockEngine callback;

	public ForegroundViewHandler(Context context, ApplockEngine fastResponseActivationHandler) {
		this.appContext = context.getApplicationContext();
		this.callback = fastResponseActivationHandler;
		// The engine is set to NOT_SHOWN before the controller is created, so a new handler starts
		// with no overlay.
		callback.setState(ApplockEngine.EngineState.NOT_SHOWN);
		this.overlayManager = new LockScreenController(context, callback);
		this.lockView = new LockView(false, false, false, overlayManager);
		this.focusView = new LockView(true, false, true, overlayManager);
	}

	/**
	 * Detaches both views, then cancels the engine's pending events, which is where the delayed
	 * MOVE_TO_FOCUS_VIEW and HIDE_NO_FOCUS_VIEW steps are queued.
	 */
	private void detachViews() {
		lockView.onDetach(appContext);
		focusView.onDetach(appContext);
		callback.cancelPendingEvents();
	}

	@Override
	public void run(EngineEvent engineEvent) {
		switch (engineEvent.type) {
			case LOCKED_PACKAGE_FOREGROUND:
				callback.setState(ApplockEngine.EngineState.NOT_SHOWN);

				// If the engine no longer reports a locked package in front, the lock is finished
				// and the event is posted again so it is handled afresh; either way the state is
				// already NOT_SHOWN.
				if (!callback.isForegroundLockedPackage()) {
					callback.finishLock();
					ApplockEngine.postEvent(engineEvent.type, engineEvent.packageName);
					BDUtils.logDebugDebug("al-engine-ProcViews", "Foreground app is not current protected, forwarding event");
					PollingService.logTagged("al-engine-ProcViews", "Foreground app is not current protected, forwarding event");
				}

				BDUtils.logDebugDebug("al-engine-ProcViews", "Locked app in foreground, moving to NOT_SHOWN");
				PollingService.logTagged("al-engine-ProcViews", "Locked app in foreground, moving to NOT_SHOWN");
				return;
			case NOT_LOCKED_PACKAGE_FOREGROUND:
				// Leaves the state alone while the app's own lock screen is in front; otherwise
				// finishes the lock and drops to NOT_SHOWN.
				if (!callback.isOwnLockScreenForeground()) {
					callback.finishLock();
					BDUtils.logDebugDebug("al-engine-ProcViews", "Foreground app is not locked, not applock, moving to NOT_SHOWN");
					PollingService.logTagged("al-engine-ProcViews", "Foreground app is not locked, not applock, moving to NOT_SHOWN");
					callback.setState(ApplockEngine.EngineState.NOT_SHOWN);
				}

				return;
		}
	}

	@Override
	public void complete() {
		reset();
	}

	@Override
	public void register(EngineEvent engineEvent) {
		switch (engineEvent.type) {
			case LOCKED_PACKAGE_FOREGROUND:
			case REDRAW_SCREEN:
				// canShowLockScreen decides for both event types, and its outcome is recorded in
				// AppLockHelper whether or not the screen is shown.
				boolean showLockScreen = callback.canShowLockScreen(engineEvent);
				AppLockHelper.setShowing(showLockScreen, "ProcViews");

				if (showLockScreen) {
					// Only a new locked-package event finishes the previous lock; a REDRAW_SCREEN
					// reattaches without calling finishLock.
					if (engineEvent.type == EngineEvent.EventType.LOCKED_PACKAGE_FOREGROUND) callback.finishLock();

					callback.setLockedPackage(engineEvent.packageName);
					overlayManager.resetState();
					lockView.onAttach(appContext);

					callback.postEventDelayed(EngineEvent.EventType.MOVE_TO_FOCUS_VIEW, null, 500);
					callback.setState(ApplockEngine.EngineState.VISIBLE);
					BDUtils.logDebugDebug("al-engine-ProcViews", "Locked package on foreground, moving from NOT_SHOWN to VISIBLE");
					PollingService.logTagged("al-engine-ProcViews", "Locked package on foreground, moving from NOT_SHOWN to VISIBLE");
				}

				return;
			case NOT_LOCKED_PACKAGE_FOREGROUND:
				// A non-locked package here only finishes the lock; no view is touched and the
				// state is unchanged.
				callback.finishLock();
				return;
		}
	}

	@Override
	public void unregister(EngineEvent engineEvent) {
		switch (engineEvent.type) {
			case NOT_LOCKED_PACKAGE_FOREGROUND:
				detachViews();
				callback.setState(ApplockEngine.EngineState.NOT_SHOWN);
				BDUtils.logDebugDebug("al-engine-ProcViews", "Not locked package foreground, going to NOT_SHOWN");
				PollingService.logTagged("al-engine-ProcViews", "Not locked package foreground, going to NOT_SHOWN");
				return;
			case LOCKED_PACKAGE_FOREGROUND:
				detachViews();
				callback.setState(ApplockEngine.EngineState.NOT_SHOWN);
				// After teardown the event is reposted, so the locked package now in front is
				// processed again from NOT_SHOWN.
				ApplockEngine.postEvent(engineEvent.type, engineEvent.packageName);
				BDUtils.logDebugDebug("al-engine-ProcViews", "Locked package foreground, going to NOT_SHOWN and resending event");
				PollingService.logTagged("al-engine-ProcViews", "Locked package foreground, going to NOT_SHOWN and resending event");
				return;
			case SUCCESSFUL_UNLOCK:
				// The locked package is saved as the brief-exit package before detachViews runs.
				callback.setBriefExitPackage(callback.getLockedPackage());
				detachViews();

				// When the smart wifi prompt applies, a smart unlock is recorded and the method
				// returns without setting NOT_SHOWN, leaving the engine state as it was.
				if (AppLockHelper.shouldShowSmartWifiPrompt(appContext)) {
					TrustedDeviceStore.getInstance().recordSmartUnlock();
					return;
				}

				callback.setState(ApplockEngine.EngineState.NOT_SHOWN);
				BDUtils.logDebugDebug("al-engine-ProcViews", "Successful unlock, going to NOT_SHOWN");
				PollingService.logTagged("al-engine-ProcViews", "Successful unlock, going to NOT_SHOWN");
				return;
			case HIDE_SCREEN:
				detachViews();
				callback.setState(ApplockEngine.EngineState.NOT_SHOWN);
				BDUtils.logDebugDebug("al-engine-ProcViews", "Hide screen request, going to NOT_SHOWN");
				PollingService.logTagged("al-engine-ProcViews", "Hide screen request, going to NOT_SHOWN");
				return;
			case CONFIG_CHANGED:
				// Redraws only when a locked package is in front: detachViews cancels the old
				// focus schedule, lockView is attached again and a fresh 500 delay is queued.
				if (callback.isForegroundLockedPackage()) {
					detachViews();
					lockView.onAttach(appContext);

					callback.postEventDelayed(EngineEvent.EventType.MOVE_TO_FOCUS_VIEW, null, 500);
					BDUtils.logDebugDebug("al-engine-ProcViews", "Redrawing screen");
					PollingService.logTagged("al-engine-ProcViews", "Redrawing screen");
				}
				break;
			case MOVE_TO_FOCUS_VIEW:
				// Second step: focusView is added while lockView is still attached, and removing
				// lockView is queued 300 later.
				focusView.onAttach(appContext);
				callback.postEventDelayed(EngineEvent.EventType.HIDE_NO_FOCUS_VIEW, null, 300);
				BDUtils.logDebugDebug("al-engine-ProcViews", "Displaying focus view");
				PollingService.logTagged("al-engine-ProcViews", "Displaying focus view");
				return;
			case HIDE_NO_FOCUS_VIEW:
				// Final step: only lockView is detached, leaving focusView on screen.
				lockView.onDetach(appContext);
				BDUtils.logDebugDebug("al-engine-ProcViews", "Hiding no focus view");
				PollingService.logTagged("al-engine-ProcViews", "Hiding no focus view");
				return;
		}
	}

	@Override
	public void reset() {
		// Same teardown as detachViews plus an unconditional move to NOT_SHOWN.
		lockView.onDetach(appContext);
		focusView.onDetach(appContext);
		callback.cancelPendingEvents();
		callback.setState(ApplockEngine.EngineState.NOT_SHOWN);
		BDUtils.logDebugDebug("al-engine-ProcViews", "Resetting state, NOT_SHOWN");
		PollingService.logTagged("al-engine-ProcViews", "Resetting state, NOT_SHOWN");
	}

	@Override
	public int type() {
		return 2;
	}
}
