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

/**
 * UninstallDeviceAdminHandler reports when the settings screen offering to deactivate and
 * uninstall a device admin is shown.
 */
public final class UninstallDeviceAdminHandler extends ThrottledHandler {
    public static final ExceptionReporter log = ExceptionReporter.getInstance();

    public UninstallDeviceAdminHandler(@NonNull final AppContext ctx) {
        super(ctx, EventType.LMB_ACC_UNINSTALL_DEVICE_ADMIN_PROMPT);
    }

    @NonNull
    @Override
    public HandleResult process(@NonNull final ForegroundTracker fgTracker,
                                @NonNull final AccessibilityService service,
                                @NonNull final EventSnapshot event) {
        // The package and the class prefix are both checked before the node tree is searched.
        final HandlerEvent result;
        final String className = event.getClassName();
        if ("com.android.settings".equals(event.getPackageName())
                && className.startsWith("com.android.settings")
                && isDeactivateButton(event.getRootNode(), className)) {
            result = buildUninstallResult(event);
        }
        else {
            result = null;
        }
        return new HandleResult(result);
    }

    /**
     * @return true if the DeviceAdminAdd screen shows the "Deactivate & uninstall" button, false
     * otherwise.
     */
    public static boolean isDeactivateButton(final AccessibilityNodeWrapper rootView,
                                             @NonNull final String className) {
        // A null root or an empty class name means the screen cannot be identified, so the result
        // is false.
        if (rootView == null) {
            return false;
        }

        if (className.length() == 0) {
            return false;
        }

        // Only the DeviceAdminAdd activity is examined; any other settings class returns false.
        if ("com.android.settings.applications.specialaccess.deviceadmin.DeviceAdminAdd".equals
                (className)) {
            final List<AccessibilityNodeWrapper> actionButtons = rootView.findNodesByViewId
                    ("com.android.settings:id/action_button");
            if (actionButtons == null || actionButtons.size() <= 0) {
                return false;
            }

            // Only the text of the first action button is compared; further buttons are ignored.
            final CharSequence actionText = actionButtons.get(0).getText();
            if (actionText == null || actionText.length() <= 0) {
                return false;
            }

            // Matches only the English button label.
            return "Deactivate & uninstall".equals(actionText.toString());
        }

        return false;
    }

    /**
     * The event is attributed to the package that firstString picks from the candidates whose
     * label matches the normalized admin name, and it also reports that label.
     */
    @NonNull
    public final HandlerEvent buildUninstallResult(final EventSnapshot event) {
        String deviceAdminLabel = ScreenNodeHelper.getAdminName(event.getRootNode());
        // A null admin name skips normalization and is passed as is to the package lookup.
        if (deviceAdminLabel != null) {
            deviceAdminLabel = CaptureWarningPatterns.normalize(deviceAdminLabel);
        }

        final JSONArray possiblePackages =
                PackageEventMonitor.getInstance().getPackagesAsJson(deviceAdminLabel);
        final String uninstalledPackage =
                Environment2.requireInstance().firstString(possiblePackages);
        final HandlerEvent result = new HandlerEvent(this, uninstalledPackage, event);

        result.putValue(EventKey.STRING_LABEL, deviceAdminLabel);

        return result;
    }
}
