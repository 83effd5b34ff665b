package accessibility.rules;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;

import com.lantavia.lambada.sensors.PackageChangedSensor;

import accessibility.handlers.HandleResult;
import accessibility.handlers.HandlerEvent;
import accessibility.handlers.ThrottledHandler;
import accessibility2.PackageHistory;
import app.accessibility.AccessibilityNodeWrapper;
import app.accessibility.EventSnapshot;
import app.context.AppContext;
import app.events2.EventKey;
import app.events2.EventType;
import app.logging.LmbLogger;
import app.screen.ForegroundTracker;
import app.screen.ScreenNodeHelper;
import app.scan.packages.PackageSnapshot;

/**
 * Reports the first screen of a package that contains a WebView. Repeats for the same package are
 * suppressed until an info-requesting event clears the remembered package.
 */
public final class WebViewLaunchHandler extends ThrottledHandler {
    /**
     * Package of the last reported WebView launch, used to suppress duplicate reports.
     */
    public String lastPackage;
    public final LmbLogger tracker = LmbLogger.getInstance();
    public final String sessionId = tracker.getTag(this);

    public WebViewLaunchHandler(@NonNull final AppContext ctx) {
        super (ctx, EventType.LMB_ACC_WEBVIEW_LAUNCHED);
    }

    @NonNull
    @Override
    public HandleResult process(@NonNull final ForegroundTracker fgTracker,
                                @NonNull final AccessibilityService service,
                                @NonNull final EventSnapshot event) {
        final int eventType = event.getEventType();
        // Only window state, click and window content events are considered.
        if (eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && eventType != AccessibilityEvent.TYPE_VIEW_CLICKED
                && eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            return new HandleResult(null);
        }

        // Only screens the tracker classifies as a plain node are searched.
        final HandlerEvent result = fgTracker.isPlainNode()
                ? buildLaunchResult(service, fgTracker, event)
                : null;
        return new HandleResult(result);
    }

    /**
     * An info-requesting event clears the remembered package first, so after that reset this
     * always returns false.
     */
    public final boolean isSamePackageAsLast(@NonNull final EventSnapshot event) {
        if (event.isInfoRequested()) {
            lastPackage = null;
        }

        return event.getPackageName().equals(lastPackage);
    }

    public final HandlerEvent buildLaunchResult(@NonNull final AccessibilityService service,
                                                @NonNull final ForegroundTracker fgTracker,
                                                @NonNull final EventSnapshot event) {
        final AccessibilityNodeWrapper rootNode = event.getRootNode();
        if (rootNode == null) {
            return null;
        }

        // Checked before findWebView, so repeated events from the same package skip the tree
        // search.
        if (isSamePackageAsLast(event)) {
            return null;
        }

        final AccessibilityNodeWrapper webView = rootNode.findWebView();
        if (webView != null) {
            // The package is remembered as soon as a WebView is found, before the event is built.
            rememberPackage(event);
            final String packageName = event.getPackageName();
            final HandlerEvent result = ScreenNodeHelper.fillPreviousForegroundInfo(service, packageName,
                    new HandlerEvent(this, packageName, event));
            result.putValue(EventKey.BOOLEAN_IS_OVERLAY, fgTracker.isEditingText(packageName));

            final PackageHistory history = PackageHistory.getInstance();
            final PackageHistory.HistoryEntry recentEntry = history.findRecentEntry(packageName);
            // The age is added only when history has a recent entry for the package.
            if (recentEntry != null) {
                result.putValue(EventKey.LONG_TIME_SINCE_LAST_FOREGROUND, recentEntry.getAgeMillis());
            }

            final PackageChangedSensor packageSensor = PackageChangedSensor.getInstance();
            final PackageSnapshot cached = packageSensor.getCachedPackage(packageName);
            // The launcher flag is added only when the sensor has the package cached.
            if (cached != null) {
                result.putValue(EventKey.BOOLEAN_HAS_LAUNCHER_ACTIVITY, cached.hasLauncher());
            }

            fgTracker.markSawClickEvent();
            result.markReported();

            return result;
        }

        return null;
    }

    public final void rememberPackage(@NonNull final EventSnapshot event) {
        // Make sure we don't send the same WebViewLaunched event multiple times.
        lastPackage = event.getPackageName();
    }
}
