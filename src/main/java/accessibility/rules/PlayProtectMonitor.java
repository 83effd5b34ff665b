package accessibility.rules;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;

import accessibility.handlers.HandleResult;
import accessibility.handlers.HandlerEvent;
import accessibility.handlers.ThrottledHandler;
import app.accessibility.AccessibilityNodeWrapper;
import app.accessibility.EventSnapshot;
import app.core.Environment2;
import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.events2.EventKey;
import app.events2.EventType;
import app.license.VendingInfo;
import app.logging.LmbLogger;
import app.monitor.PackageEventMonitor;
import app.screen.ForegroundTracker;

/**
 * Holds per-dialog state (label, candidate packages, message) in mutable fields. Those fields are
 * filled while children are scanned and read later in buildResult.
 */
public class PlayProtectMonitor extends ThrottledHandler {
    private static final String ALERT_TITLE = "Play Protect";
    private static final String MESSAGE = "android:id/message";
    private static final String APP_NAME_TEXT = "android:id/app_name_text";
    private static final String ALERT_TITLE_VIEW = "android:id/alertTitle";
    private static final String FRAME_LAYOUT = "android.widget.FrameLayout";
    private static final String TEXT_VIEW = "android.widget.TextView";
    private static final String BUTTON = "android.widget.Button";

    public String appLabel = "";
    public String packageName = "";
    public String message = "";
    public JSONArray possiblePackages = null;

    public final ExceptionReporter logger;
    public final LmbLogger tagProvider;
    public final String tag;
    public final AppContext appContext;

    /**
     * Creates a handler configured for Play Protect dialog detection.
     *
     * @param context The application context for handler initialization.
     */
    public PlayProtectMonitor(@NonNull AppContext context) {
        // The two false flags differ from the monitors that pass true, false; their meaning lies
        // in ThrottledHandler.
        super(context, EventType.LMB_GPLAY_ALERT, false, false);
        this.appContext = context;
        logger = ExceptionReporter.getInstance();
        tagProvider = LmbLogger.getInstance();
        tag = tagProvider.getTag(this);
    }

    @Override
    @NonNull
    public HandleResult process(
            @NonNull ForegroundTracker tracker,
            @NonNull AccessibilityService svc,
            @NonNull EventSnapshot event
    ) {
        // Cheap filter on package and event type before any window lookup.
        if (isIgnoredEvent(event)) return noResult();

        // Uses the active window's root rather than the event's root node.
        AccessibilityNodeWrapper root = getActiveRoot(svc);
        if (root == null) return noResult();
        if (!matchesPlayProtectDialog(root)) return noResult();

        return buildResult(event);
    }

    /**
     * A Play Protect dialog has a frame layout, exactly two buttons and a
     * text view that identifies it as a Play Protect alert.
     */
    public final boolean matchesPlayProtectDialog(AccessibilityNodeWrapper root) {
        boolean hasAlertTitle = false;
        boolean hasFrameLayout = false;
        int buttonCount = 0;
        // Values of an earlier dialog must not leak into this one.
        appLabel = "";
        packageName = "";
        message = "";
        possiblePackages = null;

        // Only direct children are examined, not deeper descendants. Side effects in handleNode
        // (message, package lookup) run for every matching text view, even if the dialog later
        // fails to match.
        for (AccessibilityNodeWrapper child : root.getChildren()) {
            if (child == null) continue;

            String text = child.getTextOrEmpty2();
            // The value from getTextOrEmpty is the one compared against widget class names below.
            String className = child.getTextOrEmpty();

            switch (className) {
                case FRAME_LAYOUT:
                    hasFrameLayout = true;
                    break;
                case BUTTON:
                    buttonCount++;
                    break;
                case TEXT_VIEW:
                    hasAlertTitle |= handleNode(child, text);
                    break;
            }
        }

        // All three must hold: a frame layout, a Play Protect title, and exactly two buttons. A
        // dialog with one or three buttons is rejected.
        return hasFrameLayout && hasAlertTitle && buttonCount == 2;
    }


    public final HandleResult noResult() {
        // Unlike AccessAlertMonitor's non-matching path, this returns status 0 with no event.
        return new HandleResult(0, null);
    }

    public final AccessibilityNodeWrapper getActiveRoot(@NonNull AccessibilityService svc) {
        AccessibilityNodeInfo raw = svc.getRootInActiveWindow();
        if (raw == null) return null;
        return new AccessibilityNodeWrapper(raw, true);
    }

    public final HandleResult buildResult(EventSnapshot event) {
        Environment2 environment = Environment2.requireInstance();
        // Candidate packages come from the last app-name text seen. possiblePackages stays null if
        // no lookup has run or the lookup returned null.
        final String pkg   = environment.firstString(possiblePackages);
        HandlerEvent result = new HandlerEvent(this, pkg, event);

        // The type id is fixed at 1 for every Play Protect detection.
        final int TYPE_ID = 1;
        result.put(EventKey.STRING_APPLICATION_LABEL, appLabel);
        result.put(EventKey.INTEGER_TYPE, TYPE_ID);
        result.put(EventKey.INTEGER_VER_CODE, VendingInfo.getInstance(appContext).getVersionCode());
        result.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES, possiblePackages);
        result.put(EventKey.STRING_MESSAGE, message);

        return new HandleResult(1, result);
    }


    public final void loadPackages(String label) {
        // The label is stored even when the package lookup below finds nothing.
        appLabel = label;
        PackageEventMonitor repo = PackageEventMonitor.getInstance();
        possiblePackages = repo.getPackagesAsJson(appLabel);
        // On a null lookup, packageName keeps its previous value.
        if (possiblePackages == null) return;

        // Only the first candidate is kept. An empty array makes get(0) throw, and the exception
        // is reported rather than thrown.
        try { packageName = possiblePackages.get(0).toString(); }
        catch (JSONException e) { ExceptionReporter.getInstance().handleException(e); }
    }

    /**
     * Inspects a text view of the dialog; returns true only for a Play Protect title.
     */
    public final boolean handleNode(@NonNull AccessibilityNodeWrapper node, String text) {
        String viewId = node.getViewId();
        // Text views without text or without a view id are ignored and never count as a title.
        if (text.isEmpty() || viewId == null) return false;

        switch (viewId) {
            case ALERT_TITLE_VIEW:
                // A substring match, so longer titles that contain the phrase also count.
                return text.contains(ALERT_TITLE);

            case MESSAGE: {
                Environment2 environment = Environment2.requireInstance();
                // The message is stored only in the form xorEncode returns with the device id MD5
                // as key, never as raw text.
                message = environment.xorEncode(text, environment.getDeviceIdMd5());
                break;
            }

            case APP_NAME_TEXT:
                loadPackages(text);
                break;
        }

        // The message and app-name views only record data; they never mark the dialog as matched.
        return false;
    }

    public final boolean isIgnoredEvent(@NonNull EventSnapshot e) {
        final int type = e.getEventType();
        // Only events from the "android" package with a window-state or content change pass this
        // filter.
        final boolean offPkg = !"android".equals(e.getPackageName());
        final boolean wrongType = type != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && type != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
        return offPkg || wrongType;
    }
}
