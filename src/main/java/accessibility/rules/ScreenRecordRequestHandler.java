/*
 * Detects the system prompt asking permission to capture or record the screen, reports the app
 * named in it, and later reports the user's button choice. For window-state, click and
 * content-change events, process uses the tracker's stored title as state. With no title it reads
 * the screen, stores the app name and message in the tracker and may report the request. With a
 * title it waits for a click and reports which dialog button was pressed. App names come from the
 * android:id/message text matched against the default capture patterns, and are mapped to
 * candidate package names whose first entry becomes the event's package.
 */
package accessibility.rules;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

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
import settings.filter.PermissionKeywords;
import app.monitor.PackageEventMonitor;
import app.rules.DetectionRules;
import app.screen.ForegroundTracker;
import app.screen.ScreenNodeHelper;

public final class ScreenRecordRequestHandler extends ThrottledHandler {

   public static final ExceptionReporter log = ExceptionReporter.getInstance();

   public final PermissionKeywords store;

   public ScreenRecordRequestHandler(@NonNull AppContext context) {
      super(context, EventType.LMB_ACC_SCREEN_RECORD_REQUEST);
      store = PermissionKeywords.getInstance(context);
   }

   @NonNull
   @Override
   public HandleResult process(@NonNull ForegroundTracker tracker, @NonNull AccessibilityService service, @NonNull EventSnapshot event) {
      int eventType = event.getEventType();
      // Any other event type returns an empty result and leaves the tracker state unchanged.
      if (eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && eventType != AccessibilityEvent.TYPE_VIEW_CLICKED && eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) return new HandleResult(null);
      HandlerEvent handlerEvent = null;

      String title = tracker.getTitleText();
      String subtitle = tracker.getSubtitleText();

      // With no stored title the screen is read. Because buildFromScreen may store a null label, a
      // screen without a readable name keeps later events on this path.
      if (title == null) {
         handlerEvent = buildFromScreen(tracker, service, event);
      }
      else {
         // With a stored title, only clicks are considered; window-state and content-change events
         // produce no event.
         if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) handlerEvent = buildMessageResult(service, event, title, subtitle);
      }
      return new HandleResult(handlerEvent);
   }

   public final HandlerEvent buildMessageResult(@NonNull AccessibilityService service, @NonNull EventSnapshot event, @NonNull String title, String message) {
      // A result of -1 means no known dialog button was found, and then nothing is reported.
      int actionState = ScreenNodeHelper.getDialogButtonAction(event);
      if (actionState == -1) return null;

      PackageEventMonitor eventMonitor = PackageEventMonitor.getInstance();
      // The lookup uses the stored title as given, while the stored label is normalized first.
      JSONArray possibleNames = eventMonitor.getPackagesAsJson(title);
      Environment2 environment = Environment2.requireInstance();
      String packageName = environment.firstString(possibleNames);

      HandlerEvent handlerEvent = new HandlerEvent(this, packageName, event);
      handlerEvent.put(EventKey.STRING_LABEL, CaptureWarningPatterns.normalize(title));
      handlerEvent.put(EventKey.STRING_MESSAGE, message);
      handlerEvent.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES, possibleNames);
      handlerEvent.put(EventKey.INTEGER_ACTION, actionState);
      return handlerEvent;
   }

   public final HandlerEvent buildFromScreen(@NonNull ForegroundTracker tracker, @NonNull AccessibilityService service, @NonNull EventSnapshot event) {
      HandlerEvent handlerEvent = null;

      AccessibilityNodeWrapper root = event.getRootNode();
      String message = null, label = null;

      // When the prompt is recognized, an event is reported even if no message or app name is
      // found, and then the label is null. If the event root lacks the message, the active
      // window's root is read instead.
      if (ScreenNodeHelper.isScreenRecordRequest(event) || ScreenNodeHelper.isScreenRecordRequest(root)) {
         message = readMessage(root);

         if (message == null) {
            AccessibilityNodeInfo info = service.getRootInActiveWindow();
            if (info != null) message = readMessage(new AccessibilityNodeWrapper(info, true));
         }

         label = extractAppName(message);
         PackageEventMonitor eventMonitor = PackageEventMonitor.getInstance();
         JSONArray possibleNames = eventMonitor.getPackagesAsJson(label);
         Environment2 environment = Environment2.requireInstance();
         String packageName = environment.firstString(possibleNames);

         handlerEvent = new HandlerEvent(this, packageName, event);
         handlerEvent.put(EventKey.STRING_LABEL, label);
         handlerEvent.put(EventKey.STRING_MESSAGE, message);
         handlerEvent.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES, possibleNames);
         handlerEvent.put(EventKey.INTEGER_ACTION, DetectionRules.LEVEL_NONE);
      }
      else {
         // Otherwise the message is read from the event root only, and an event is built only if
         // an app name is extracted from it.
         message = readMessage(root);
         label = extractAppName(message);

         if (label != null) {
            PackageEventMonitor eventMonitor = PackageEventMonitor.getInstance();
            JSONArray possibleNames = eventMonitor.getPackagesAsJson(label);
            Environment2 environment = Environment2.requireInstance();
            String packageName = environment.firstString(possibleNames);
            handlerEvent = new HandlerEvent(this, packageName, event);
            handlerEvent.put(EventKey.STRING_LABEL, label);
            handlerEvent.put(EventKey.STRING_MESSAGE, message);
            handlerEvent.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES, possibleNames);
            handlerEvent.put(EventKey.INTEGER_ACTION, DetectionRules.LEVEL_NONE);
         }
      }
      // The tracker is overwritten on every call, even with nulls. A named app switches process to
      // the click path, while a null label keeps it on the screen-read path.
      tracker.setTitleText(label);
      tracker.setSubtitleText(message);
      return handlerEvent;
   }

   /**
    * Returns group 1 of the first default pattern that finds a match. The break leaves result
    * holding that matching pattern's matcher. Null or empty text, or no match, returns null.
    */
   public final String extractAppName(String text) {
      if (text == null || text.length() == 0) return null;
      text = CaptureWarningPatterns.normalize(text);
      List<Pattern> patterns = CaptureWarningPatterns.defaultCapturePatterns();

      Matcher result = null;
      boolean found = false;

      for (Pattern pattern : patterns) {
         result = pattern.matcher(text);

         if (result.find()) {
            found = true;
            break;
         }
      }
      if (!found) return null;
      return result.group(1);
   }

   public final String readMessage(AccessibilityNodeWrapper root) {
      // Only the first node with the message id is used, and empty text is treated the same as
      // missing text.
      List<AccessibilityNodeWrapper> nodes = ScreenNodeHelper.findNodesById(root, "android:id/message");
      if (nodes == null || nodes.size() == 0) return null;

      CharSequence text = nodes.get(0).getText();
      return (text == null || text.length() == 0) ? null : text.toString();
   }
}
