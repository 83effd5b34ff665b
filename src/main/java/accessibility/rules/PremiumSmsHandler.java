/*
 * Detects the confirmation dialog shown before an app sends a premium SMS and reports the app
 * named in it. For window-state, click and content-change events, findPremiumSms tries the event's
 * text first and then the system short-code confirm message node. Only when the root has an alert
 * title does it also try the generic android:id/message node. Each text is normalized and matched
 * against the store's patterns, and the first capture group becomes the label. A found label is
 * mapped to candidate package names, and the first becomes the event's package.
 */
package accessibility.rules;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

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
import app.screen.ForegroundTracker;
import app.screen.ScreenNodeHelper;

public final class PremiumSmsHandler extends ThrottledHandler {

   public static final ExceptionReporter log = ExceptionReporter.getInstance();
   /**
    * Keyword store whose getPatternKeywords list is read on every extractShortCode call.
    */
   public final PermissionKeywords store;

   public PremiumSmsHandler(@NonNull AppContext context) {
      super(context, EventType.LMB_ACC_ALERT_PREMIUM_SMS);
      store = PermissionKeywords.getInstance(context);
   }

   @NonNull
   @Override
   public HandleResult process(@NonNull ForegroundTracker tracker, @NonNull AccessibilityService service, @NonNull EventSnapshot event) {
      int eventType = event.getEventType();
      // Any other event type returns an empty result without reading text or nodes.
      if (eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && eventType != AccessibilityEvent.TYPE_VIEW_CLICKED && eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) return new HandleResult(null);
      HandlerEvent handlerEvent = null;

      String label = findPremiumSms(event);

      if (label != null) {
         PackageEventMonitor eventMonitor = PackageEventMonitor.getInstance();
         JSONArray possibleNames = eventMonitor.getPackagesAsJson(label);
         Environment2 environment = Environment2.requireInstance();
         String packageName = environment.firstString(possibleNames);
         handlerEvent = new HandlerEvent(this, packageName, event);
         handlerEvent.put(EventKey.STRING_LABEL, label);
         handlerEvent.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES, possibleNames);
      }
      // Unlike the early return, this passes 1 alongside the event, even when no label was found
      // and the event is null.
      return new HandleResult(1, handlerEvent);
   }

   public final String extractFromNodeId(AccessibilityNodeWrapper root, String nodeId) {
      // Only the first node with the given id is read, and its text goes through extractShortCode.
      if (root == null || nodeId == null) return null;

      List<AccessibilityNodeWrapper> nodes = root.findNodesByViewId(nodeId);
      if (nodes == null || nodes.size() == 0) return null;

      CharSequence text = nodes.get(0).getText();
      return extractShortCode(text);
   }

   /**
    * Returns group 1 of the first store pattern that finds a match in the normalized text, or null
    * for null or empty text or when nothing matches.
    */
   public String extractShortCode(CharSequence sequence) {
      if (sequence == null || sequence.length() == 0) return null;
      String text = CaptureWarningPatterns.normalize(sequence.toString());

      List<Pattern> patterns = store.getPatternKeywords();

      for (Pattern pattern : patterns) {
         Matcher result = pattern.matcher(text);
         if (result.find()) return result.group(1);
      }
      return null;
   }

   public final String findPremiumSms(@NonNull EventSnapshot event) {
      List<CharSequence> texts = event.getText();

      // Only the first text entry of the event is tried.
      if (texts != null && texts.size() > 0) {
         String extracted = extractShortCode(texts.get(0));
         if (extracted != null) return extracted;
      }

      AccessibilityNodeWrapper root = event.getRootNode();
      if (root == null) return null;

      String extracted = extractFromNodeId(root, "android:id/sms_short_code_confirm_message");
      if (extracted != null) return extracted;

      // At this point extracted is null, so a dialog without an alert title yields null. The
      // generic message id is therefore read only under an alert title.
      if (!ScreenNodeHelper.hasAlertTitle(root)) return extracted;
      return extractFromNodeId(root, "android:id/message");
   }
}
