package accessibility.rules;

import android.accessibilityservice.AccessibilityService;

import androidx.annotation.NonNull;

import java.util.List;

import org.json.JSONArray;

import accessibility.handlers.HandleResult;
import accessibility.handlers.HandlerEvent;
import accessibility.handlers.ThrottledHandler;
import app.accessibility.AccessibilityNodeWrapper;
import app.accessibility.EventSnapshot;
import app.context.AppContext;
import app.core.CaptureWarningPatterns;
import app.core.Environment2;
import app.errors.ExceptionReporter;
import app.events2.EventKey;
import app.events2.EventType;
import app.monitor.PackageEventMonitor;
import app.screen.ForegroundTracker;
import app.screen.ScreenNodeHelper;
import settings.filter.PermissionKeywords;

/**
 * DeviceAdminHandler reports when a device admin activation prompt is shown in settings.
 */
public final class DeviceAdminHandler extends ThrottledHandler {
    public final ExceptionReporter log = ExceptionReporter.getInstance();

    public DeviceAdminHandler(@NonNull final AppContext ctx) {
        super(ctx, EventType.LMB_ACC_DEVICE_ADMIN_PROMPT);
    }

    // Matches device admin prompts.
    public static boolean isDeviceAdminPrompt(final AccessibilityNodeWrapper rootNode) {
        // Only a settings root whose class is FrameLayout qualifies. After that, either exactly
        // one admin_warning node or any node whose normalized text matches a base keyword is
        // enough.
        if (rootNode == null) {
            return false;
        }

        final CharSequence packageName = rootNode.getPackageName();

        final CharSequence className = rootNode.getClassName();
        // contentEquals compares the CharSequence class name without first converting it to a
        // String.
        if (packageName != null && className != null
                && "com.android.settings".equals(packageName.toString())
                && "android.widget.FrameLayout".contentEquals(className)) {

            final PermissionKeywords deviceAdminKeywords =
                    PermissionKeywords.getInstance(AppContext.requireInstance());

            // The admin_warning check does not depend on the keyword, so the first iteration
            // already decides it. With no base keywords the loop never runs and the method returns
            // false, even when the warning node is present.
            for (final String baseKeyword : deviceAdminKeywords.getBaseKeywords()) {
                final List<AccessibilityNodeWrapper> adminWarnings =
                        rootNode.findNodesByViewId("com.android.settings:id/admin_warning");
                // Exactly one warning node counts as a match; zero or several do not.
                if (adminWarnings != null && adminWarnings.size() == 1) {
                    return true;
                }

                final List<AccessibilityNodeWrapper> warningTextOccurrences =
                        rootNode.findNodesByNormalizedText(baseKeyword);
                if (warningTextOccurrences != null && !warningTextOccurrences.isEmpty()) {
                    return true;
                }
            }
        }

        return false;
    }

    @NonNull
    @Override
    public HandleResult process(@NonNull final ForegroundTracker fgTracker,
                                @NonNull final AccessibilityService service,
                                @NonNull final EventSnapshot event) {
        // The package and class prefix are checked first, so the node tree is searched only on
        // settings screens.
        final HandlerEvent result;
        if ("com.android.settings".equals(event.getPackageName())
                && event.getClassName().startsWith("com.android.settings")
                && isDeviceAdminPrompt(event.getRootNode())) {
            result = buildDeviceAdminResult(event);
        }
        else {
            result = null;
        }

        return new HandleResult(result);
    }

    /**
     * Collects the label, description, explanation and permission groups from the prompt. The
     * event goes to the package firstString picks from the candidates matching the normalized
     * label, and the full candidate list is reported as well.
     */
    @NonNull
    public final HandlerEvent buildDeviceAdminResult(@NonNull final EventSnapshot event) {
        final AccessibilityNodeWrapper rootNode = event.getRootNode();

        String deviceAdminLabel = ScreenNodeHelper.getAdminName(rootNode);
        // A null admin name skips normalization and reaches the package lookup as null.
        if (deviceAdminLabel != null) {
            deviceAdminLabel = CaptureWarningPatterns.normalize(deviceAdminLabel);
        }
        final String deviceAdminDesc = ScreenNodeHelper.getAdminDescription(rootNode);
        final String deviceAdminExplanation = ScreenNodeHelper.getAddMessage(rootNode);
        final JSONArray deviceAdminPermissions = ScreenNodeHelper.getPermissionGroups(rootNode);
        final JSONArray possiblePackages =
                PackageEventMonitor.getInstance().getPackagesAsJson(deviceAdminLabel);
        final String installedPackage =
                Environment2.requireInstance().firstString(possiblePackages);
        final HandlerEvent result = new HandlerEvent(this, installedPackage, event);

        result.putValue(EventKey.STRING_LABEL, deviceAdminLabel);
        result.putValue(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES, possiblePackages);
        result.putValue(EventKey.STRING_DESCRIPTION, deviceAdminDesc);
        result.putValue(EventKey.STRING_EXPLANATION, deviceAdminExplanation);
        result.putValue(EventKey.ARRAY_PERMISSIONS, deviceAdminPermissions);

        return result;
    }
}
