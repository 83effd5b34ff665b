/*
 * Detects the Settings "Restricted setting" dialog and reports which app was in the foreground
 * before Settings, with what is known about it. process rejects events during a 10-second
 * cooldown, events outside com.android.settings, and events whose class is not FrameLayout. It
 * then checks the root's direct children for the title, message, button panel and positive button.
 * On a match it attaches the previous foreground package and its cached scan verdict, unless that
 * package is whitelisted, a messaging app or the default launcher. It also attaches install and
 * update times, the installer and the installer's scan result. The cooldown starts only when every
 * lookup reaches the end.
 */
package accessibility.rules;

import android.accessibilityservice.AccessibilityService;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.List;

import app.accessibility.AccessibilityNodeWrapper;
import app.accessibility.EventSnapshot;
import app.cache2.CacheManager2;
import app.context.AppContext;
import app.core.Environment2;
import app.errors.ExceptionReporter;
import app.events2.EventKey;
import app.events2.EventType;
import accessibility.handlers.HandleResult;
import accessibility.handlers.HandlerEvent;
import accessibility.handlers.ThrottledHandler;
import accessibility2.PackageHistory;
import app.monitor.DefaultLauncherSensor;
import app.screen.ForegroundTracker;
import tracker.AppInfo;
import tracker.PackageName;
import tracker.PackageTracker;
import tracker.ScanRecord;

public final class RestrictedSettingDialogHandler extends ThrottledHandler {

   public static final ExceptionReporter log = ExceptionReporter.getInstance();


   /**
    * elapsedRealtime in milliseconds of the last report that reached the end of process; 0 until
    * then.
    */
   public long lastShownTime = 0;

   public RestrictedSettingDialogHandler(@NonNull AppContext context) {
      super(context, EventType.LMB_ACC_RESTRICTED_SETTING_DIALOG);
   }

   @Override
   public boolean accepts(@NonNull String sourcePackage) {
      return sourcePackage.equals("com.google.android.permissioncontroller");
   }

   /**
    * With lastShownTime 50000, a time of 55000 gives a difference of 5000, so the cooldown is
    * active. At 60000 the difference reaches 10000 and the cooldown is over. A time at or before
    * lastShownTime also counts as inactive.
    */
   public final boolean isCooldownActive(long currentTime) {
      return currentTime > lastShownTime && currentTime - lastShownTime < 10000;
   }

   /**
    * Only direct children of the root are checked, not deeper descendants, and all four markers
    * must be found.
    */
   public final boolean isRestrictedDialog(EventSnapshot event) {
      AccessibilityNodeWrapper source = event.getRootNode();
      if (source == null) return false;

      List<AccessibilityNodeWrapper> children = source.getChildren();
      if (children.isEmpty()) return false;

      boolean titleFound = false;
      boolean panelFound = false;
      boolean messageFound = false;
      boolean buttonFound = false;

      for (AccessibilityNodeWrapper child : children) {
         String className = child.getTextOrEmpty();
         String viewId = child.getViewId();

         if ("android.widget.TextView".equals(className)) {
            String text = child.getTextOrEmpty2();
            // The title must equal the exact English text, so a title in any other wording does
            // not match.
            if ("com.android.settings:id/admin_support_dialog_title".equals(viewId) && "Restricted setting".equals(text)) titleFound = true;
            if ("com.android.settings:id/admin_support_msg".equals(viewId)) messageFound = true;
         }

         if ("android.widget.ScrollView".equals(className) && "com.android.settings:id/buttonPanel".equals(viewId)) panelFound = true;
         if ("android.widget.Button".equals(className) && "android:id/button1".equals(viewId)) buttonFound = true;
      }

      return titleFound && panelFound && messageFound && buttonFound;
   }

   @NonNull
   @Override
   public HandleResult process(@NonNull ForegroundTracker tracker, @NonNull AccessibilityService service, @NonNull EventSnapshot event) {
      HandlerEvent handlerEvent = null;
      long now = SystemClock.elapsedRealtime();

      if (isCooldownActive(now)) return new HandleResult(null);
      if (!"com.android.settings".equals(event.getPackageName())) return new HandleResult(null);
      if (!"android.widget.FrameLayout".equals(event.getClassName())) return new HandleResult(null);

      if (isRestrictedDialog(event)) {
         handlerEvent = new HandlerEvent(this, "com.android.settings", event);

         PackageHistory packageHistory = PackageHistory.getInstance();
         // Finds the entry before Settings in the foreground history. Without one, the event
         // carries only the Settings package and no cooldown starts.
         PackageHistory.HistoryEntry baseEntry = packageHistory.findPreviousEntry("com.android.settings");
         if (baseEntry == null) {
            return new HandleResult(handlerEvent);
         }

         String entryPackage = baseEntry.getPackageName();
         Environment2 environment = Environment2.requireInstance();

         Object verdict = null;
         // The cached verdict is looked up only for packages that are not whitelisted, not
         // messaging apps and not the default launcher; for others it stays null and is not
         // attached.
         if (!environment.isWhitelisted(entryPackage) && !environment.isMessagingApp(entryPackage) && !DefaultLauncherSensor.getInstance().isDefaultLauncher(entryPackage)) {
            AppContext context = AppContext.requireInstance();
            CacheManager2 manager = CacheManager2.getInstance(context);
            ScanRecord record = manager.getEntry(entryPackage, false);
            if (record != null) verdict = record.verdict;
         }

         handlerEvent.put(EventKey.STRING_PREVIOUS_FOREGROUND_PACKAGE_NAME, entryPackage);
         // The verdict object is stored under the MD5 key.
         if (verdict != null) handlerEvent.put(EventKey.STRING_PREVIOUS_FOREGROUND_PACKAGE_MD5, verdict);

         AppContext context = AppContext.requireInstance();
         PackageManager manager = context.getPackageManager();

         try {
            PackageInfo info = manager.getPackageInfo(entryPackage, 0);
            handlerEvent.put(EventKey.LONG_INSTALL_TIME, info.firstInstallTime);
            handlerEvent.put(EventKey.LONG_UPDATE_TIME, info.lastUpdateTime);
         }
         catch (PackageManager.NameNotFoundException e) {
            log.handleException(e);
         }

         PackageTracker packageTracker = PackageTracker.getInstance(context);
         PackageName sourcePackage = new PackageName(entryPackage);

         PackageName installer = packageTracker.getInstaller(sourcePackage);
         // Without a known installer the event is returned early and lastShownTime is not updated,
         // so the next matching event can be reported at once.
         if (installer == null) return new HandleResult(handlerEvent);
         handlerEvent.putAsString(EventKey.STRING_INSTALL_SOURCE, installer);

         AppInfo appInfo = packageTracker.getAppInfo(installer);
         // The same early return without cooldown applies when the installer has no app info.
         if (appInfo == null) return new HandleResult(handlerEvent);
         handlerEvent.putAsString(EventKey.STRING_INSTALL_SOURCE_MD5, appInfo.getScanResult());

         lastShownTime = now;
      }
      return new HandleResult(handlerEvent);
   }
}
