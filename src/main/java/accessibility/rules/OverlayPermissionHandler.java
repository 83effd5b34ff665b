/*
 * Reports visits to the draw-over-other-apps settings screen and clicks on its switch in system
 * Settings. process accepts only window-state, click and content-change events. An overlay
 * settings screen seen while the tracker's flag is clear yields an event with no action and sets
 * the flag, and while the flag stays set that branch is skipped. A click made while Settings is
 * the current package reads the switch state through the keyword lists and reports it as the
 * action. Both paths take the app name from the screen's entity header and use the first of its
 * candidate package names as the event's package.
 */
package accessibility.rules;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;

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
import app.rules.DetectionRules;
import app.screen.ForegroundTracker;
import app.screen.ScreenNodeHelper;

public final class OverlayPermissionHandler extends ThrottledHandler {

   public static final ExceptionReporter log = ExceptionReporter.getInstance();

   /**
    * Keyword store read by findSettingsAction, fetched once at construction.
    */
   public final PermissionKeywords store;

   public OverlayPermissionHandler(@NonNull AppContext context) {
      super(context, EventType.LMB_PERM_OVERLAY, true, false);
      store = PermissionKeywords.getInstance(context);
   }

   @NonNull
   @Override
   public HandleResult process(@NonNull ForegroundTracker tracker, @NonNull AccessibilityService service, @NonNull EventSnapshot event) {
      int eventType = event.getEventType();
      // Any other event type returns an empty result without reading the node tree.
      if (eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && eventType != AccessibilityEvent.TYPE_VIEW_CLICKED && eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) return new HandleResult(null);

      HandlerEvent handlerEvent = null;

      // The screen check runs against the event and, failing that, against its root node. Once
      // markSawScrollEvent has been called, this branch is skipped and only the click branch can
      // report.
      if (!tracker.isSawScrollEvent() && (ScreenNodeHelper.isDrawOverlaySettings(event) || ScreenNodeHelper.isDrawOverlaySettings(event.getRootNode()))) {
         handlerEvent = handleByLabel(tracker, service, event);
      }
      else if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED && "com.android.settings".equals(PackageHistory.getInstance().getCurrentPackage())) {
         int actionState = findSettingsAction(event.getRootNode());

         if (actionState != -1) {
            handlerEvent = handleWithAction(service, event, actionState);
         }
      }
      return new HandleResult(handlerEvent);
   }

   /**
    * Reports a screen visit. The action is DetectionRules.LEVEL_NONE because no switch state is read
    * here.
    */
   public final HandlerEvent handleByLabel(@NonNull ForegroundTracker tracker, @NonNull AccessibilityService service, @NonNull EventSnapshot event) {
      String title = ScreenNodeHelper.getEntityHeaderText(event.getRootNode(), event.getLazyNode(service));
      // A missing header gives a null label, which is still passed to getPackagesAsJson and stored
      // on the event.
      String label = (title != null) ? CaptureWarningPatterns.normalize(title) : null;

      PackageEventMonitor eventMonitor = PackageEventMonitor.getInstance();
      JSONArray possibleNames = eventMonitor.getPackagesAsJson(label);
      Environment2 environment = Environment2.requireInstance();
      String packageName = environment.firstString(possibleNames);
      HandlerEvent handlerEvent = new HandlerEvent(this, packageName, event);
      handlerEvent.put(EventKey.STRING_LABEL, label);
      handlerEvent.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES, possibleNames);
      handlerEvent.put(EventKey.INTEGER_ACTION, DetectionRules.LEVEL_NONE);
      handlerEvent.put(EventKey.INTEGER_TYPE, 1);
      // Setting this flag is what stops process from reporting the same screen again through the
      // first branch.
      tracker.markSawScrollEvent();
      return handlerEvent;
   }

   /**
    * Performs the same label and package lookup as handleByLabel but carries the switch state
    * found by findSettingsAction. It leaves the tracker flag untouched, so each qualifying click
    * produces its own event.
    */
   public final HandlerEvent handleWithAction(@NonNull AccessibilityService service, @NonNull EventSnapshot event, int actionState) {
      String title = ScreenNodeHelper.getEntityHeaderText(event.getRootNode(), event.getLazyNode(service));
      String label = (title != null) ? CaptureWarningPatterns.normalize(title) : null;

      PackageEventMonitor eventMonitor = PackageEventMonitor.getInstance();
      JSONArray possibleNames = eventMonitor.getPackagesAsJson(label);
      Environment2 environment = Environment2.requireInstance();
      String packageName = environment.firstString(possibleNames);

      HandlerEvent handlerEvent = new HandlerEvent(this, packageName, event);
      handlerEvent.put(EventKey.STRING_LABEL, label);
      handlerEvent.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES, possibleNames);
      handlerEvent.put(EventKey.INTEGER_ACTION, actionState);
      handlerEvent.put(EventKey.INTEGER_TYPE, 1);
      return handlerEvent;
   }

   public final int findSettingsAction(AccessibilityNodeWrapper root) {
      // Passes the display-over-apps keywords first and the appear-on-top keywords second. process
      // treats a result of -1 as no switch found.
      return ScreenNodeHelper.getSwitchState(store.getDisplayOverAppsKeywords(), store.getAppearOnTopKeywords(), root);
   }
}
