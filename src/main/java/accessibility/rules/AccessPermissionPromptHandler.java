/*
 * Recognizes a permission-request dialog from the permission controller and turns it into a
 * handler event naming the app that asked. process first confirms the snapshot root is such a
 * dialog, which needs a matching package, a FrameLayout root class and readable permission message
 * text. It then normalizes that message and runs the configured regexes, and the first capture
 * group of the first match becomes the app label. The label is mapped to candidate package names,
 * and the first candidate becomes the event's package. The time since the event's package was last
 * in the foreground is attached when history has an entry for it.
 */
package accessibility.rules;

import android.accessibilityservice.AccessibilityService;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

import app.accessibility.AccessibilityNodeWrapper;
import app.accessibility.EventSnapshot;
import app.context.AppContext;
import app.core.CaptureWarningPatterns;
import app.core.Environment2;
import app.errors.ExceptionReporter;
import app.events2.EventKey;
import app.events2.EventType;
import accessibility.handlers.HandleResult;
import accessibility.handlers.HandlerEvent;
import accessibility.handlers.ThrottledHandler;
import accessibility2.PackageHistory;
import settings.filter.PermissionKeywords;
import app.monitor.PackageEventMonitor;
import app.screen.ForegroundTracker;

public final class AccessPermissionPromptHandler extends ThrottledHandler {

   public static final ExceptionReporter log = ExceptionReporter.getInstance();

   public AccessPermissionPromptHandler(@NonNull AppContext context) {
      super(context, EventType.LMB_ACC_PERMISSION_PROMPT);
   }

   /**
    * Returns group 1 of the first configured pattern that finds a match, so pattern order decides
    * which capture wins. Returns null when no message node exists or no pattern matches. Each
    * pattern needs at least one capture group, or group(1) throws IndexOutOfBoundsException.
    */
   private static String extractPermissionApp(AccessibilityNodeWrapper root) {
      String text = findPermissionMessage(root);
      if (text == null) return null;
      text = CaptureWarningPatterns.normalize(text);

      AppContext context = AppContext.requireInstance();
      PermissionKeywords store = PermissionKeywords.getInstance(context);
      List<Pattern> patterns = store.getPatterns();

      for (Pattern pattern : patterns) {
         Matcher result = pattern.matcher(text);
         if (result.find()) return result.group(1);
      }

      return null;
   }

   /**
    * Tries the permissioncontroller view id first and falls back to the packageinstaller id only
    * when the first finds nothing. Only the first matching node's text is used. Returns null on a
    * null root, when no node matches, or when the node has no text.
    */
   private static String findPermissionMessage(AccessibilityNodeWrapper root) {
      if (root == null) return null;
      List<AccessibilityNodeWrapper> nodes = root.findNodesByViewId("com.android.permissioncontroller:id/permission_message");

      if (nodes == null || nodes.size() == 0) {
         nodes = root.findNodesByViewId("com.android.packageinstaller:id/permission_message");
      }

      if (nodes == null || nodes.size() == 0) return null;
      CharSequence value = nodes.get(0).getText();
      return (value == null) ? null : value.toString();
   }

   /**
    * A matching package and class alone are not enough, because the dialog is rejected without
    * readable message text. This keeps extractPermissionApp from running on screens it cannot
    * read.
    */
   private static boolean isPermissionDialog(@NonNull AccessibilityNodeWrapper root) {
      CharSequence packageName = root.getPackageName();
      CharSequence className = root.getClassName();

      if (packageName == null || className == null) return false;
      boolean isDialog = "com.google.android.permissioncontroller".equals(packageName.toString()) && "android.widget.FrameLayout".equals(className.toString());

      if (isDialog) {
         String message = findPermissionMessage(root);
         if (message != null) return true;
      }

      isDialog = "com.google.android.packageinstaller".equals(packageName.toString()) && "android.widget.FrameLayout".equals(className.toString());
      if (isDialog) {
         String message = findPermissionMessage(root);
         if (message != null) return true;
      }
      return false;
   }

   /**
    * Matches only this exact package name; the packageinstaller name checked in isPermissionDialog
    * is not accepted here.
    */
   @Override
   public boolean accepts(@NonNull String sourcePackage) {
      return sourcePackage.equals("com.google.android.permissioncontroller");
   }

   @NonNull
   @Override
   public HandleResult process(@NonNull ForegroundTracker tracker, @NonNull AccessibilityService service, @NonNull EventSnapshot event) {
      AccessibilityNodeWrapper source;
      HandlerEvent handlerEvent = null;

      // The root is read once inside the condition. If info was not requested, there is no root,
      // or it is not a permission dialog, handlerEvent stays null and an empty result is returned.
      if (event.isInfoRequested() && (source = event.getRootNode()) != null && isPermissionDialog(source)) {
         // Despite its name this holds the app label taken from the message, not a package name.
         // It can be null when no pattern matches, and it is still used for the lookup and stored
         // as the label.
         String sourcePackage = extractPermissionApp(source);
         PackageEventMonitor eventMonitor = PackageEventMonitor.getInstance();
         JSONArray possibleNames = eventMonitor.getPackagesAsJson(sourcePackage);
         Environment2 environment = Environment2.requireInstance();
         String packageName = environment.firstString(possibleNames);
         handlerEvent = new HandlerEvent(this, packageName, event);
         handlerEvent.put(EventKey.STRING_LABEL, sourcePackage);
         handlerEvent.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES, possibleNames);

         PackageHistory packageHistory = PackageHistory.getInstance();
         // History is searched by the event's own package, the dialog's, not by the resolved app,
         // and the age is added only when an entry exists.
         PackageHistory.HistoryEntry lastEntry = packageHistory.findRecentEntry(event.getPackageName());
         if (lastEntry != null) handlerEvent.put(EventKey.LONG_TIME_SINCE_LAST_FOREGROUND, lastEntry.getAgeMillis());
      }
      return new HandleResult(handlerEvent);
   }
}
