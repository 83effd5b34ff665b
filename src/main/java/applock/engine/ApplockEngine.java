/*
 * Locks protected apps by turning foreground-app changes into EngineEvent messages on a
 * main-looper Handler and passing each, one at a time, to the current Task2 processor. The engine
 * state picks the processor entry point: NOT_SHOWN calls register, VISIBLE calls unregister and
 * SMART_UNLOCK calls run. Processors call back into the engine to set the state and the locked and
 * brief-exit packages, and to re-post events. System broadcasts go through handleSystemEvent,
 * which starts or stops the ForegroundAggregator, resets the lock or re-selects the processor.
 * Locked and brief-exit packages are mirrored into TrustedDeviceStore so restoreState can redraw
 * the lock screen after a restart.
 */
package applock.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;
import com.lantavia.applock.sdk.commands.LockMode;
import com.lantavia.applock.sdk.commands.UnlockType;
import com.lantavia.applock.sdk.internal.PollingService;
import com.lantavia.applock.sdk.internal.ui.HybridController;
import com.lantavia.applock.sdk.internal.ui.LockView;

import java.util.concurrent.TimeUnit;

import antitheft2.AppList;
import antitheft2.AppLockHelper;
import antitheft2.AppLockManager;
import antitheft2.BiometricsPrompt;
import antitheft2.ExpiringHashSet;
import antitheft2.TrustedDeviceStore;

import app.module2.ForegroundListener;
import app.module2.Task2;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import y9.ForegroundAggregator;

public class ApplockEngine implements ForegroundListener {
   /**
    * Window of 30 000 ms, passed to briefExitList when the constructor builds it.
    */
   public static final long TIMEOUT_MS;
   public static final String TAG;
   public ForegroundAggregator aggregator;
   /**
    * Set by a SCREEN_ON broadcast; startAggregatorIfPending starts the aggregator only while this
    * is true, and then clears it.
    */
   public boolean aggregatorPending;
   public Context appContext;
   public BroadcastReceiver configReceiver;
   /**
    * Package the lock screen currently protects; compared with foregroundPackage by
    * isForegroundLockedPackage, and null when no lock is active.
    */
   public String lockedPackage;
   /**
    * Makes the "restart" action in handleSystemEvent take effect only once per engine instance.
    */
   public boolean restarted;
   /**
    * Loaded from and saved to the "state" key of userstate.xml; while it is false, screen
    * broadcasts reaching handleSystemEvent are ignored.
    */
   public boolean userEnabled;
   public SharedPreferences prefs;
   public Task2 processor;
   /**
    * Packages left after an unlock in BRIEF_EXIT mode; finishLock fills it and canShowLockScreen
    * checks it.
    */
   public ExpiringHashSet briefExitList;
   public EngineState state;
   /**
    * Static so the static postEvent and onSuccessfulUnlock can reach it; each constructor
    * reassigns it and dispose sets it to null.
    */
   public static Handler mainHandler;
   /**
    * elapsedRealtime of the last successful unlock; resetLock puts it back to 0.
    */
   public static long lastUnlockTime;
   /**
    * Package just unlocked; canShowLockScreen won't lock it again while this stays set, and
    * finishLock clears it.
    */
   public String briefExitPackage;
   /**
    * Last package named by a foreground event, set in handleMessage before the processor sees that
    * event.
    */
   public String foregroundPackage;

   public static EngineState getState(ApplockEngine engine) {
      return engine.state;
   }

   public static Task2 getProcessor(ApplockEngine engine) {
      return engine.processor;
   }

   public static void setForegroundPackage(ApplockEngine engine, String packageName) {
      engine.foregroundPackage = packageName;
   }



   static {
      TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30L);


      lastUnlockTime = 0L;

      TAG = ApplockEngine.class.getSimpleName();
   }

   /**
    * Every event uses what-code 8, so cancelPendingEvents can drop all queued events with one
    * removeMessages call. Must only be called while an engine exists, because mainHandler is null
    * before construction and after dispose.
    */
   public static void postEvent(EngineEvent.EventType event, String packageName) {
      Message msg = mainHandler.obtainMessage(8, new EngineEvent(event, packageName));
      mainHandler.sendMessage(msg);
   }

   public ApplockEngine(Context context) {
      super();
      aggregatorPending = false;
      // Configuration changes become CONFIG_CHANGED events for the current foreground package.
      configReceiver = new BroadcastReceiver() {
         public void onReceive(Context context, Intent intent) {
            if (intent != null && "android.intent.action.CONFIGURATION_CHANGED".equals(intent.getAction())) {
               ApplockEngine.this.onConfigurationChanged();
            }

         }
      };
      appContext = context.getApplicationContext();
      // Mode 0 is Context.MODE_PRIVATE; the saved user state defaults to enabled.
      prefs = context.getSharedPreferences("userstate.xml", 0);
      userEnabled = prefs.getBoolean("state", true);
      aggregator = new ForegroundAggregator(context, this);
      briefExitList = new ExpiringHashSet(TIMEOUT_MS);
      state = EngineState.NOT_SHOWN;
      // A message that arrives while no processor has been selected yet is consumed and has no
      // effect.
      mainHandler = new Handler(appContext.getMainLooper()) {
         public void handleMessage(Message msg) {
            if (getProcessor(ApplockEngine.this) != null) {
               EngineEvent event = (EngineEvent)msg.obj;
               BDUtils.logDebugDebug("al-engine-ApplockEngine", "Processing event : " + event.type.name() + (event.packageName != null ? " with pack : " + event.packageName : "") + " on state " + getState(ApplockEngine.this).name() + "...");
               PollingService.logTagged("al-engine-ApplockEngine", "Processing event : " + event.type.name() + (event.packageName != null ? " with pack : " + event.packageName : "") + " on state " + getState(ApplockEngine.this).name() + "...");
               // Updating foregroundPackage before dispatch lets processors compare the event's
               // package with lockedPackage through isForegroundLockedPackage and
               // isOwnLockScreenForeground.
               if (event.type == EngineEvent.EventType.LOCKED_PACKAGE_FOREGROUND || event.type == EngineEvent.EventType.NOT_LOCKED_PACKAGE_FOREGROUND) {
                  setForegroundPackage(ApplockEngine.this, event.packageName);
               }

               // Example: SUCCESSFUL_UNLOCK while the state is VISIBLE goes to unregister, which
               // hides the lock view.
               switch(getState(ApplockEngine.this)) {
                  case NOT_SHOWN:
                     getProcessor(ApplockEngine.this).register(event);
                     break;
                  case VISIBLE:
                     getProcessor(ApplockEngine.this).unregister(event);
                     break;
                  case SMART_UNLOCK:
                     getProcessor(ApplockEngine.this).run(event);
               }
            }

         }
      };
      // Queued at the front, so a processor exists before any event posted later is handled.
      scheduleProcessorSelection();
      IntentFilter filter = new IntentFilter("android.intent.action.CONFIGURATION_CHANGED");
      appContext.registerReceiver(configReceiver, filter);
      logEvent("AppLockEngine initialized", false);
      logEvent("SecurityPatch=" + Build.VERSION.SECURITY_PATCH, false);
   }

   /**
    * Mirrored into TrustedDeviceStore so restoreState can recover it after a restart.
    */
   public void setLockedPackage(String lockedPackage) {
      this.lockedPackage = lockedPackage;
      TrustedDeviceStore.getInstance().setLastProtectedPack(lockedPackage);
   }

   public void setState(EngineState state) {
      this.state = state;
   }

   /**
    * Also mirrored into TrustedDeviceStore; restoreState redraws the lock only when the saved
    * value is null.
    */
   public void setBriefExitPackage(String briefExitPackage) {
      this.briefExitPackage = briefExitPackage;
      TrustedDeviceStore.getInstance().setLastUnlockedPack(this.briefExitPackage);
   }

   /**
    * With fatal set, the message is wrapped in an Exception for reporting; otherwise it goes out
    * as plain text. dispose passes fatal when the lock screen is still VISIBLE.
    */
   public final void logEvent(String msg, boolean fatal) {
      PollingService.logTagged("al-engine-ApplockEngine", msg);
      if (fatal) {
         BDUtils.reportToFirebase(new Exception(msg));
      } else {
         BDUtils.logToFirebase(msg);
      }

   }

   /**
    * Front of the queue, so the new processor is in place before any event already queued is
    * handled.
    */
   public void scheduleProcessorSelection() {
      mainHandler.postAtFrontOfQueue(this::selectProcessor);
   }

   @Override
   public void onForegroundPackageChanged(String packageName) {
      BDUtils.logDebugDebug("al-engine-ApplockEngine", "onForegroundPackageChanged() : " + packageName);
      PollingService.logTagged("al-engine-ApplockEngine", "onForegroundPackageChanged() : " + packageName);
      // Each change is sent as a local broadcast unless TrustedDeviceStore disables it, even while
      // the lock screen is showing.
      if (!TrustedDeviceStore.getInstance().isForegroundBroadcastDisabled()) {
         Intent foregroundPackageBroadcast = new Intent("com.lantavia.applock.sdk.ACTION_FGND_PKG_CHANGED");
         foregroundPackageBroadcast.putExtra("EXTRA_PKG_NAME", packageName);
         LocalBroadcastManager.getInstance(appContext).sendBroadcast(foregroundPackageBroadcast);
      }

      // While LockView is showing, the change is dropped entirely: no event is posted and
      // foregroundPackage keeps its old value.
      if (!LockView.isShowing) {
         if (AppList.getInstance().checkUnlock(packageName)) {
            // The showing flag is raised before the event is queued; register lowers it again if
            // canShowLockScreen refuses.
            AppLockHelper.setShowing(true, "onForegroundPackageChanged");
            postEvent(EngineEvent.EventType.LOCKED_PACKAGE_FOREGROUND, packageName);
         } else {
            postEvent(EngineEvent.EventType.NOT_LOCKED_PACKAGE_FOREGROUND, packageName);
         }
      } else {
         BDUtils.logDebugDebug("al-engine-ApplockEngine", "cannot show lock screen: LockViewHelper.isShowing() = true");
         PollingService.logTagged("al-engine-ApplockEngine", "cannot show lock screen: LockViewHelper.isShowing() = true");
      }

   }

   /**
    * The checks run in order and the first one that fails decides. Example: an unlock at
    * elapsedRealtime 10 000 and an event at 10 300 gives 300 < 500, so nothing is shown; at 10 600
    * this check passes.
    */
   public boolean canShowLockScreen(EngineEvent event) {
      if (!SharedUtils.isApplicationPINSaved()) {
         return false;
      // Ignore events arriving right after a successful unlock
      } else if (SystemClock.elapsedRealtime() - lastUnlockTime < 500L) {
         return false;
      } else if (!Settings.canDrawOverlays(appContext)) {
         return false;
      } else if (event.type == EngineEvent.EventType.LOCKED_PACKAGE_FOREGROUND && briefExitPackage != null && briefExitPackage.equals(event.packageName)) {
         return false;
      } else if (event.type == EngineEvent.EventType.LOCKED_PACKAGE_FOREGROUND && AppLockManager.getInstance().getLockMode() == LockMode.BRIEF_EXIT && this.briefExitList.contains(event.packageName)) {
         AppLockHelper.postUnlockEvent(event.packageName, true, null, UnlockType.BRIEF_EXIT);
         return false;
      } else {
         return true;
      }
   }

   /**
    * Gives the aggregator its current foreground package before starting it; clearing the flag
    * keeps repeated calls from starting it again.
    */
   public final void startAggregatorIfPending() {
      if (aggregatorPending) {
         BDUtils.logDebugDebug("al-engine-ApplockEngine", "checkStartAggregator foreground package update");
         PollingService.logTagged("al-engine-ApplockEngine", "checkStartAggregator foreground package update");
         String foregroundPackage = aggregator.getForegroundPackage();
         if (foregroundPackage != null) {
            aggregator.updateForegroundPackage(foregroundPackage);
         }

         aggregator.start();
         aggregatorPending = false;
      }

   }

   /**
    * Removes only messages with what 8, which are the queued events; Runnables queued by
    * scheduleProcessorSelection or scheduleRestore stay.
    */
   public void cancelPendingEvents() {
      mainHandler.removeMessages(8);
   }

   /**
    * Saves the user state, stops the aggregator, drops every queued message and Runnable and
    * completes the processor before clearing the references. Neither the engine nor the static
    * postEvent may be used afterwards.
    */
   public void dispose() {
      BDUtils.logDebugDebug("al-engine-ApplockEngine", "dispose() : ");
      PollingService.logTagged("al-engine-ApplockEngine", "dispose() : ");
      logEvent("AppLockEngine disposed with state: " + state.name(), EngineState.VISIBLE == state);
      prefs.edit().putBoolean("state", userEnabled).apply();
      aggregator.stop();
      mainHandler.removeCallbacksAndMessages(null);
      appContext.unregisterReceiver(configReceiver);
      processor.complete();
      mainHandler = null;
      aggregator = null;
      processor = null;
      prefs = null;
   }

   /**
    * Uses the same what-code, so cancelPendingEvents also removes a delayed event before it fires.
    */
   public void postEventDelayed(EngineEvent.EventType event, String packageName, long delay) {
      Message msg = mainHandler.obtainMessage(8, new EngineEvent(event, packageName));
      mainHandler.sendMessageDelayed(msg, delay);
   }

   /**
    * restoreState uses this so REDRAW_SCREEN is handled before events queued earlier.
    */
   public void postEventAtFront(EngineEvent.EventType event, String packageName) {
      Message msg = mainHandler.obtainMessage(8, new EngineEvent(event, packageName));
      mainHandler.sendMessageAtFrontOfQueue(msg);
   }

   /**
    * Example with own package com.example.app: "com.example.app" matches; a value containing ":"
    * matches only if it ends with the HybridController.EmptyActivity class name.
    */
   public boolean isOwnLockScreenForeground() {
      if (foregroundPackage != null && appContext != null && foregroundPackage.startsWith(appContext.getPackageName())) {
         return !foregroundPackage.contains(":") ? true : foregroundPackage.endsWith(HybridController.EmptyActivity.class.getName());
      } else {
         return false;
      }
   }

   /**
    * False whenever no lock is active, because lockedPackage is then null.
    */
   public boolean isForegroundLockedPackage() {
      return foregroundPackage != null && lockedPackage != null && foregroundPackage.equals(lockedPackage);
   }

   public String getLockedPackage() {
      return lockedPackage;
   }

   /**
    * Branch order matters. Screen actions match only while userEnabled is true; otherwise they
    * fall through to the last branches and are ignored. Time changes reset the lock and start the
    * aggregator whatever userEnabled is. "update_state_processor" re-selects the processor, and
    * any other action does nothing.
    */
   public void handleSystemEvent(String action) {
      if ("android.intent.action.USER_FOREGROUND".equals(action)) {
         userEnabled = true;
         prefs.edit().putBoolean("state", userEnabled).apply();
         aggregator.start();
      } else if ("android.intent.action.USER_BACKGROUND".equals(action)) {
         userEnabled = false;
         prefs.edit().putBoolean("state", userEnabled).apply();
         aggregator.stop();
      } else if ("android.intent.action.SCREEN_ON".equals(action) && userEnabled) {
         aggregatorPending = true;
         startAggregatorIfPending();
      } else if ("android.intent.action.USER_PRESENT".equals(action) && userEnabled) {
         startAggregatorIfPending();
      } else if ("android.intent.action.SCREEN_OFF".equals(action) && userEnabled) {
         // Turning the screen off drops any lock in progress, so the next foreground event starts
         // fresh.
         resetLock();
         aggregator.stop();
      } else if ("restart".equals(action) && !restarted) {
         // The restore is queued at the front, so the saved lock is rebuilt before events the
         // aggregator posts after it starts.
         scheduleRestore();
         aggregator.start();
         restarted = true;
      } else if (!"android.intent.action.TIME_SET".equals(action) && !"android.intent.action.ACTION_TIME_CHANGED".equals(action)) {
         if ("update_state_processor".equals(action)) {
            scheduleProcessorSelection();
         }
      } else {
         resetLock();
         aggregator.start();
      }

   }

   /**
    * Recording the time first makes canShowLockScreen refuse foreground events for the next 500
    * ms. The SUCCESSFUL_UNLOCK event lets the processor hide the view.
    */
   public static void onSuccessfulUnlock(String packageName, UnlockType source) {
      lastUnlockTime = SystemClock.elapsedRealtime();
      BDUtils.logDebugDebug("al-engine-ApplockEngine", "onSuccessfulUnlock()");
      PollingService.logTagged("al-engine-ApplockEngine", "onSuccessfulUnlock() : " + packageName + ", source: " + source);
      AppLockHelper.postUnlockEvent(packageName, true, null, source);
      postEvent(EngineEvent.EventType.SUCCESSFUL_UNLOCK, null);
   }

   public void onViewAttached() {
      BDUtils.logDebugDebug("al-engine-ApplockEngine", "onViewAttached()");
      PollingService.logTagged("al-engine-ApplockEngine", "onViewAttached()");
      postEvent(EngineEvent.EventType.VIEW_ATTACHED, null);
   }

   public void onCancelLockScreen() {
      BDUtils.logDebugDebug("al-engine-ApplockEngine", "onCancelLockScreen()");
      PollingService.logTagged("al-engine-ApplockEngine", "onCancelLockScreen()");
      postEvent(EngineEvent.EventType.HIDE_SCREEN, null);
   }

   public void onConfigurationChanged() {
      BDUtils.logDebugDebug("al-engine-ApplockEngine", "onConfiguration change()");
      PollingService.logTagged("al-engine-ApplockEngine", "onConfiguration change()");
      postEvent(EngineEvent.EventType.CONFIG_CHANGED, foregroundPackage);
   }

   /**
    * In BRIEF_EXIT mode the package being left goes into briefExitList; both packages are then
    * cleared, in TrustedDeviceStore as well.
    */
   public void finishLock() {
      if (briefExitPackage != null && AppLockManager.getInstance().getLockMode() == LockMode.BRIEF_EXIT) {
         briefExitList.add(briefExitPackage);
      }

      setBriefExitPackage((String)null);
      setLockedPackage((String)null);
   }

   /**
    * Clears the unlock time so the 500 ms check stops blocking, drops both packages (also in
    * TrustedDeviceStore) and the queued events, then resets the processor.
    */
   public void resetLock() {
      lastUnlockTime = 0L;
      onCancelLockScreen();
      setLockedPackage((String)null);
      setBriefExitPackage((String)null);
      cancelPendingEvents();
      processor.reset();
   }

   public void scheduleRestore() {
      mainHandler.postAtFrontOfQueue(this::restoreState);
   }

   /**
    * Runs on the handler through scheduleRestore. A saved locked package with no saved brief-exit
    * package means the app was locked but not unlocked, so REDRAW_SCREEN is posted for register to
    * show the lock again.
    */
   public final void restoreState() {
      state = EngineState.NOT_SHOWN;
      lockedPackage = TrustedDeviceStore.getInstance().getLastProtectedPack();
      briefExitPackage = TrustedDeviceStore.getInstance().getLastUnlockedPack();
      if (lockedPackage != null && briefExitPackage == null) {
         postEventAtFront(EngineEvent.EventType.REDRAW_SCREEN, lockedPackage);
      }

   }

   /**
    * A new processor is built only when the required type changes. On a switch, the foreground and
    * locked packages are cleared and the old processor is reset, so stale values don't carry over.
    * lockedPackage is assigned directly here, so TrustedDeviceStore keeps its saved value.
    */
   public final void selectProcessor() {
      // 1 selects the hybrid processor, 2 the alternative one
      int type;
      if (!BiometricsPrompt.disableLockIfSafe(appContext)) {
         type = 2;
      } else {
         type = 1;
      }

      if (processor == null || processor.type() != type) {
         foregroundPackage = null;
         lockedPackage = null;
         if (processor != null) {
            processor.reset();
         }

         if (type == 1) {
            processor = new HybridStateProcessor(appContext, this);
         } else if (type == 2) {
            processor = new ForegroundViewHandler(appContext, this);
         }
      }

   }

   /**
    * Decides which processor method handleMessage calls for each event.
    */
   public static enum EngineState {
      NOT_SHOWN,
      VISIBLE,
      SMART_UNLOCK;

      private EngineState() {
      }
   }
}
