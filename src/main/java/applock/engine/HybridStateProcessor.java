/*
 * Shows and hides the lock screen through HybridController for the engine. register handles events
 * while NOT_SHOWN, unregister while VISIBLE and run while SMART_UNLOCK. Showing takes two steps:
 * register asks the view to attach and sets lockShown, then the later VIEW_ATTACHED event moves
 * the engine to VISIBLE. If a not-locked app comes to the foreground between those steps,
 * pendingHide makes VIEW_ATTACHED detach the view instead. Leaving VISIBLE detaches the view and
 * cancels queued events; an event that still needs handling is re-posted for the NOT_SHOWN path.
 */
package applock.engine;

import android.content.Context;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.logging.FileLogging;
import com.lantavia.applock.sdk.internal.PollingService;
import com.lantavia.applock.sdk.internal.ui.HybridController;

import antitheft2.AppLockHelper;
import antitheft2.TrustedDeviceStore;

import app.module2.LifecycleListener;
import app.module2.Task2;

import app.ui2.LockScreenController;

public class HybridStateProcessor implements Task2 {
   /**
    * True from the attach request until VIEW_ATTACHED arrives.
    */
   public boolean lockShown;
   /**
    * Set when the foreground leaves the locked app before the view has attached.
    */
   public boolean pendingHide;
   public Context appContext;
   public ApplockEngine engine;
   public LifecycleListener view;
   public LockScreenController presenter;

   public HybridStateProcessor(Context context, ApplockEngine engine) {
      this.appContext = context.getApplicationContext();
      this.engine = engine;
      // Every new processor starts with the engine in NOT_SHOWN.
      this.engine.setState(ApplockEngine.EngineState.NOT_SHOWN);
      this.lockShown = false;
      this.pendingHide = false;
      HybridController.init(this.engine);
      this.view = HybridController.getInstance();
      this.presenter = new LockScreenController(context, this.engine);
   }

   /**
    * Cancelling queued events keeps events meant for the lock that was shown from acting after it
    * is gone.
    */
   public final void hideLockView() {
      this.view.onDetach(this.appContext);
      this.engine.cancelPendingEvents();
   }

   @Override
   public void run(EngineEvent event) {
      switch (event.type) {
         case LOCKED_PACKAGE_FOREGROUND:
            engine.setState(ApplockEngine.EngineState.NOT_SHOWN);
            // foregroundPackage was just set to this event's package, so this is false only when
            // the locked package itself came back. Any other locked package is re-posted, and
            // register handles it now that the state is NOT_SHOWN.
            if (!engine.isForegroundLockedPackage()) {
               engine.finishLock();
               ApplockEngine.postEvent(event.type, event.packageName);
               BDUtils.logDebugDebug("al-engine-ProcHybrid", "Foreground app is not current protected, forwarding event");
               PollingService.logTagged("al-engine-ProcHybrid", "Foreground app is not current protected, forwarding event");
            }
            BDUtils.logDebugDebug("al-engine-ProcHybrid", "Locked app in foreground, moving to NOT_SHOWN");
            PollingService.logTagged("al-engine-ProcHybrid", "Locked app in foreground, moving to NOT_SHOWN");
            break;
         case NOT_LOCKED_PACKAGE_FOREGROUND:
            // The lock screen's own activity in the foreground does not count as leaving the app.
            if (!engine.isOwnLockScreenForeground()) {
               BDUtils.logDebugDebug("al-engine-ProcHybrid", "Foreground app is not locked, not applock, moving to NOT_SHOWN");
               PollingService.logTagged("al-engine-ProcHybrid", "Foreground app is not locked, not applock, moving to NOT_SHOWN");
               engine.setState(ApplockEngine.EngineState.NOT_SHOWN);
               engine.finishLock();
            }
      }

   }

   @Override
   public void reset() {
      // Leaves the engine in NOT_SHOWN with no queued events; selectProcessor and resetLock rely
      // on this.
      this.view.onDetach(this.appContext);
      this.engine.cancelPendingEvents();
      this.engine.setState(ApplockEngine.EngineState.NOT_SHOWN);
   }

   @Override
   public void complete() {
      // Also releases the HybridController instance; dispose calls this.
      this.reset();
      HybridController.getInstance().release();
   }

   @Override
   public int type() {
      return 1;
   }

   @Override
   public void register(EngineEvent event) {
      boolean canShow;
      switch (event.type) {
         case LOCKED_PACKAGE_FOREGROUND:
         case REDRAW_SCREEN:
            canShow = engine.canShowLockScreen(event);
            // Lowers the showing flag raised in onForegroundPackageChanged when the screen can't
            // be shown.
            AppLockHelper.setShowing(canShow, "ProcHybrid");
            if (canShow) {
               if (event.type == EngineEvent.EventType.LOCKED_PACKAGE_FOREGROUND) {
                  BDUtils.logDebugDebug("al-engine-ProcHybrid", "Locked package foreground, drawing lockscreen...");
                  FileLogging.logToFile("[al-engine-ProcHybrid]: Locked package foreground, drawing lockscreen...");
                  // Only a new foreground event calls finishLock first, so in BRIEF_EXIT mode the
                  // package unlocked before goes into briefExitList; a redraw keeps the saved
                  // packages.
                  engine.finishLock();
               }

               engine.setLockedPackage(event.packageName);
               this.presenter.resetState();
               // The attach completes later with VIEW_ATTACHED; until then lockShown marks the
               // request.
               this.view.onAttach(this.appContext);
               this.lockShown = true;
               this.pendingHide = false;
            }
            break;
         case VIEW_ATTACHED:
            // After a pendingHide, the view is removed at once and the lock finished instead of
            // moving to VISIBLE.
            if (!this.pendingHide) {
               this.engine.setState(ApplockEngine.EngineState.VISIBLE);
               BDUtils.logDebugDebug("al-engine-ProcHybrid", "View attached, Moving from NOT_SHOWN to VISIBLE");
               PollingService.logTagged("al-engine-ProcHybrid", "View attached, Moving from NOT_SHOWN to VISIBLE");
            } else {
               this.hideLockView();
               this.engine.finishLock();
               this.pendingHide = false;
            }

            this.lockShown = false;
            break;
         case NOT_LOCKED_PACKAGE_FOREGROUND:
            // finishLock runs at once; if the view is still attaching, detaching waits for
            // VIEW_ATTACHED.
            if (!this.engine.isOwnLockScreenForeground()) {
               this.engine.finishLock();
               if (this.lockShown) {
                  BDUtils.logDebugDebug("al-engine-ProcHybrid", "NOT_LOCKED_PACKAGE_FOREGROUND before attaching view...");
                  PollingService.logTagged("al-engine-ProcHybrid", "NOT_LOCKED_PACKAGE_FOREGROUND before attaching view...");
                  this.pendingHide = true;
               }
            }
      }

   }

   @Override
   public void unregister(EngineEvent event) {
      switch (event.type) {
         case LOCKED_PACKAGE_FOREGROUND:
            // The same package as the lock means the locked app is back in front, and the view
            // stays. Otherwise the view is hidden before re-posting, because hideLockView cancels
            // queued events and an event posted earlier would be dropped.
            if (!this.engine.isForegroundLockedPackage()) {
               this.hideLockView();
               this.engine.setState(ApplockEngine.EngineState.NOT_SHOWN);
               ApplockEngine.postEvent(event.type, event.packageName);
               BDUtils.logDebugDebug("al-engine-ProcHybrid", "Locked package foreground, Moving from VISIBLE to NOT_SHOWN and resending event");
               PollingService.logTagged("al-engine-ProcHybrid", "Locked package foreground, Moving from VISIBLE to NOT_SHOWN and resending event");
            }
            break;
         case HIDE_SCREEN:
            this.hideLockView();
            this.engine.setState(ApplockEngine.EngineState.NOT_SHOWN);
            BDUtils.logDebugDebug("al-engine-ProcHybrid", "Hide screen req, Moving from VISIBLE to NOT_SHOWN");
            PollingService.logTagged("al-engine-ProcHybrid", "Hide screen req, Moving from VISIBLE to NOT_SHOWN");
            break;
         case SUCCESSFUL_UNLOCK:
            // The unlocked package becomes the brief-exit package, so canShowLockScreen won't lock
            // it again when it returns.
            this.engine.setBriefExitPackage(this.engine.getLockedPackage());
            this.hideLockView();
            // When the smart Wi-Fi prompt applies, the state is left unchanged here.
            if (AppLockHelper.shouldShowSmartWifiPrompt(this.appContext)) {
               TrustedDeviceStore.getInstance().recordSmartUnlock();
            } else {
               this.engine.setState(ApplockEngine.EngineState.NOT_SHOWN);
               BDUtils.logDebugDebug("al-engine-ProcHybrid", "Unlock on VISIBLE, moving to NOT_SHOWN");
               PollingService.logTagged("al-engine-ProcHybrid", "Unlock on VISIBLE, moving to NOT_SHOWN");
            }
            break;
         case NOT_LOCKED_PACKAGE_FOREGROUND:
            // Same own-screen exemption as in register and run.
            if (!this.engine.isOwnLockScreenForeground()) {
               this.hideLockView();
               this.engine.setState(ApplockEngine.EngineState.NOT_SHOWN);
               BDUtils.logDebugDebug("al-engine-ProcHybrid", "Not locked package foreground, Moving from VISIBLE to NOT_SHOWN");
               PollingService.logTagged("al-engine-ProcHybrid", "Not locked package foreground, Moving from VISIBLE to NOT_SHOWN");
            }
      }

   }
}
