package app.screen;

import android.accessibilityservice.AccessibilityService;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import accessibility.handlers.HandlerEvent;
import app.accessibility.AccessibilityNodeWrapper;
import app.accessibility.EventSnapshot;
import app.context.AppContext;
import app.core.CaptureWarningPatterns;
import app.rules.DetectionRules;
import settings.filter.PermissionKeywords;
import tracker.PackageName;

/**
 * Recognisers for the system screens the rules watch (by the window's activity class name or by
 * the views they show) and extractors for the texts on them.
 */
public final class ScreenNodeHelper {
    public static final String SETTINGS = "com.android.settings";
    public static final String SYSTEM_UI = "com.android.systemui";

    private ScreenNodeHelper() {
    }

    public static boolean isSettingsScreen(@NonNull EventSnapshot event, @NonNull String activity) {
        return SETTINGS.equals(event.getPackageName())
                && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && event.getClassName().contains(activity);
    }

    /** Settings' "Install unknown apps" page of one app. */
    public static boolean isExternalSourcesSettings(@NonNull EventSnapshot event) {
        return isSettingsScreen(event, "ManageAppExternalSourcesActivity");
    }

    /** Settings' "Modify system settings" page of one app. */
    public static boolean isWriteSettingsActivity(@NonNull EventSnapshot event) {
        return isSettingsScreen(event, "AppWriteSettingsActivity");
    }

    /** Settings' notification access page. */
    public static boolean isNotificationAccessSettings(@NonNull EventSnapshot event) {
        return isSettingsScreen(event, "NotificationAccess");
    }

    /** Settings' "Display over other apps" page of one app. */
    public static boolean isDrawOverlaySettings(@NonNull EventSnapshot event) {
        return isSettingsScreen(event, "AppDrawOverlaySettingsActivity");
    }

    /** A Settings page showing a "display over other apps" label. */
    public static boolean isDrawOverlaySettings(@Nullable AccessibilityNodeWrapper root) {
        if (root == null || root.getPackageName() == null
                || !SETTINGS.equals(root.getPackageName().toString())) {
            return false;
        }
        PermissionKeywords keywords = PermissionKeywords.getInstance(AppContext.requireInstance());
        Set<String> labels = new HashSet<>(keywords.getDisplayOverAppsKeywords());
        labels.addAll(keywords.getAppearOnTopKeywords());
        List<AccessibilityNodeWrapper> found = root.findNodesByTexts(labels);
        return found != null && !found.isEmpty();
    }

    /** The system's screen capture permission dialog. */
    public static boolean isScreenRecordRequest(@NonNull EventSnapshot event) {
        return SYSTEM_UI.equals(event.getPackageName())
                && event.getClassName().contains("MediaProjectionPermissionActivity");
    }

    /** A System UI dialog whose message is the screen capture warning. */
    public static boolean isScreenRecordRequest(@Nullable AccessibilityNodeWrapper root) {
        if (root == null || root.getPackageName() == null
                || !SYSTEM_UI.equals(root.getPackageName().toString())) {
            return false;
        }
        List<AccessibilityNodeWrapper> messages = findNodesById(root, "android:id/message");
        if (messages == null) {
            return false;
        }
        for (AccessibilityNodeWrapper message : messages) {
            String text = CaptureWarningPatterns.normalize(message.getTextOrEmpty2());
            for (Pattern pattern : CaptureWarningPatterns.defaultCapturePatterns()) {
                if (pattern.matcher(text).find()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A dialog with a title (android:id/alertTitle). */
    public static boolean hasAlertTitle(@Nullable AccessibilityNodeWrapper root) {
        List<AccessibilityNodeWrapper> titles = findNodesById(root, "android:id/alertTitle");
        return titles != null && !titles.isEmpty();
    }

    /** The app name in a Settings app-info header, from the event's root or else the window's. */
    @Nullable
    public static String getEntityHeaderText(@Nullable AccessibilityNodeWrapper root,
                                             @Nullable AccessibilityNodeWrapper windowRoot) {
        String text = firstText(root, "com.android.settings:id/entity_header_title");
        return text != null ? text : firstText(windowRoot, "com.android.settings:id/entity_header_title");
    }

    /**
     * The state of the switch next to a label of either set: SWITCH_ON or SWITCH_OFF, or -1 when
     * no such label or no switch is found under the node.
     */
    public static int getSwitchState(@NonNull Set<String> labels, @NonNull Set<String> otherLabels,
                                     @Nullable AccessibilityNodeWrapper root) {
        if (root == null) {
            return -1;
        }
        Set<String> all = new HashSet<>(labels);
        all.addAll(otherLabels);
        List<AccessibilityNodeWrapper> found = root.findNodesByTexts(all);
        if (found == null || found.isEmpty()) {
            return -1;
        }
        if (root.isCheckable()) {
            return root.isChecked() ? DetectionRules.SWITCH_ON : DetectionRules.SWITCH_OFF;
        }
        for (AccessibilityNodeWrapper node : root.getChildren()) {
            if (node.isCheckable()) {
                return node.isChecked() ? DetectionRules.SWITCH_ON : DetectionRules.SWITCH_OFF;
            }
        }
        return -1;
    }

    /**
     * The key a click on a System UI navigation button stands for (KeyEvent code: back, home,
     * recent apps), or -1.
     */
    public static int getSystemKeyAction(@Nullable CharSequence packageName, @Nullable String viewId,
                                         @Nullable CharSequence contentDescription) {
        if (packageName == null || !SYSTEM_UI.equals(packageName.toString())) {
            return -1;
        }
        if (viewId != null) {
            switch (viewId) {
                case "com.android.systemui:id/back":
                    return KeyEvent.KEYCODE_BACK;
                case "com.android.systemui:id/home":
                    return KeyEvent.KEYCODE_HOME;
                case "com.android.systemui:id/recent_apps":
                    return KeyEvent.KEYCODE_APP_SWITCH;
                default:
                    break;
            }
        }
        if (contentDescription != null) {
            switch (CaptureWarningPatterns.normalize(contentDescription.toString())) {
                case "back":
                    return KeyEvent.KEYCODE_BACK;
                case "home":
                    return KeyEvent.KEYCODE_HOME;
                case "overview":
                case "recent apps":
                    return KeyEvent.KEYCODE_APP_SWITCH;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * For a click on a dialog button: SWITCH_ON for the positive button (android:id/button1),
     * SWITCH_OFF for the negative one (android:id/button2), otherwise -1.
     */
    public static int getDialogButtonAction(@NonNull EventSnapshot event) {
        AccessibilityNodeWrapper node = event.getRootNode();
        if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED || node == null
                || node.getViewId() == null) {
            return -1;
        }
        switch (node.getViewId()) {
            case "android:id/button1":
                return DetectionRules.SWITCH_ON;
            case "android:id/button2":
                return DetectionRules.SWITCH_OFF;
            default:
                return -1;
        }
    }

    /** Device admin prompt: the admin app's name. */
    @Nullable
    public static String getAdminName(@Nullable AccessibilityNodeWrapper root) {
        return firstText(root, "com.android.settings:id/admin_name");
    }

    /** Device admin prompt: the admin's description. */
    @Nullable
    public static String getAdminDescription(@Nullable AccessibilityNodeWrapper root) {
        return firstText(root, "com.android.settings:id/admin_description");
    }

    /** Device admin prompt: the app's own explanation. */
    @Nullable
    public static String getAddMessage(@Nullable AccessibilityNodeWrapper root) {
        return firstText(root, "com.android.settings:id/add_msg");
    }

    /** Device admin prompt: the listed policies. */
    @NonNull
    public static JSONArray getPermissionGroups(@Nullable AccessibilityNodeWrapper root) {
        JSONArray result = new JSONArray();
        List<AccessibilityNodeWrapper> nodes = findNodesById(root, "com.android.settings:id/permission_group");
        if (nodes != null) {
            for (AccessibilityNodeWrapper node : nodes) {
                CharSequence text = node.getText();
                if (text != null && text.length() > 0) {
                    result.put(text.toString());
                }
            }
        }
        return result;
    }

    /** Null for a null root. */
    @Nullable
    public static List<AccessibilityNodeWrapper> findNodesById(@Nullable AccessibilityNodeWrapper root,
                                                               @NonNull String viewId) {
        return root != null ? root.findNodesByViewId(viewId) : null;
    }

    /** Adds the app that was in the foreground before the given package to the event. */
    @NonNull
    public static HandlerEvent fillPreviousForegroundInfo(@NonNull AccessibilityService service,
                                                          @NonNull String packageName,
                                                          @NonNull HandlerEvent event) {
        event.loadPreviousForeground(new PackageName(packageName));
        return event;
    }

    @Nullable
    public static String firstText(@Nullable AccessibilityNodeWrapper root, @NonNull String viewId) {
        List<AccessibilityNodeWrapper> nodes = findNodesById(root, viewId);
        if (nodes == null || nodes.isEmpty()) {
            return null;
        }
        CharSequence text = nodes.get(0).getText();
        return text == null || text.length() == 0 ? null : text.toString();
    }
}
