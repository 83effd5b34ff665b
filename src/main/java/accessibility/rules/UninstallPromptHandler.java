package accessibility.rules;

import android.accessibilityservice.AccessibilityService;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import accessibility.handlers.HandleResult;
import accessibility.handlers.HandlerEvent;
import accessibility.handlers.ThrottledHandler;
import accessibility2.PackageHistory;
import app.accessibility.AccessibilityNodeWrapper;
import app.accessibility.EventSnapshot;
import app.context.AppContext;
import app.core.CaptureWarningPatterns;
import app.errors.ExceptionReporter;
import app.events2.EventKey;
import app.events2.EventType;
import app.monitor.DefaultLauncherSensor;
import app.monitor.PackageEventMonitor;
import app.screen.ForegroundTracker;
import app.screen.ScreenNodeHelper;

/**
 * UninstallPromptHandler detects the uninstall prompt of a package.
 *
 * It also detects quick dismissals - when the default launcher comes to the foreground within
 * 500ms of the prompt - and counts the uninstall prompts that appeared in the last three minutes.
 */
public final class UninstallPromptHandler extends ThrottledHandler {
    public static final ExceptionReporter log = ExceptionReporter.getInstance();

    /**
     * Describes the last detected prompt. It is set when a prompt is seen and cleared by
     * resetPending after a quick dismissal is reported.
     */
    public boolean pending = false;
    public String pendingPackage = null;
    public String pendingLabel = null;
    /**
     * Timestamp of the last detected prompt, taken from its event; quick dismissals are measured
     * against it.
     */
    public long lastPromptTime;
    /**
     * elapsedRealtime values of recent prompts, oldest first. Entries older than three minutes are
     * dropped each time the prompts are counted.
     */
    public final ArrayDeque<Long> promptTimes = new ArrayDeque<>();

    public UninstallPromptHandler(@NonNull final AppContext ctx) {
        super(ctx, EventType.LMB_ACC_UNINSTALL_PROMPT, true, false);
    }

    /**
     * Only these two installer packages are treated as hosting the uninstall prompt; accepts
     * applies the same test.
     */
    public static boolean isPackageInstaller(@NonNull final String packageName) {
        return "com.google.android.packageinstaller".equals(packageName) ||
                "com.android.packageinstaller".equals(packageName);
    }

    @NonNull
    @Override
    public HandleResult process(@NonNull final ForegroundTracker fgTracker,
                                @NonNull final AccessibilityService service,
                                @NonNull final EventSnapshot event) {
        // This rule tracks window changes, thus it's not interested in click events.
        HandlerEvent result = null;
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            final AccessibilityNodeWrapper rootNode = event.getRootNode();
            if (isUninstallPrompt(rootNode)) {
                // Remember the prompt so that a quick switch to the default launcher can be
                // detected.
                pendingPackage = event.getPackageName();
                pendingLabel = extractTitle(rootNode);

                result = ScreenNodeHelper.fillPreviousForegroundInfo(service, event.getPackageName(),
                        new HandlerEvent(this, null, event));

                result.putValue(EventKey.STRING_LABEL, pendingLabel);
                result.putValue(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES,
                        PackageEventMonitor.getInstance().getPackagesAsJson(pendingLabel));
                // countRecentPrompts also records this prompt, so it must be called exactly once
                // per detected prompt or later counts grow too large.
                result.putValue(EventKey.INTEGER_UNINSTALL_PROMPT_COUNT, countRecentPrompts());
                result.putValue(EventKey.BOOLEAN_PREVIOUS_APP_DEFAULT_LAUNCHER,
                        wasPreviousDefaultLauncher(rootNode));

                pending = true;
                lastPromptTime = result.getTimestamp();
            }

            // While a prompt is pending, every later window event is checked for a switch to the
            // default launcher. If it does not match, the incoming result, possibly null, is
            // returned unchanged.
            if (pending) {
                result = checkQuickDismiss(service, event, result);
            }
        }

        return new HandleResult(result);
    }

    /**
     * Dereferences the root's package name without a null check. The only caller runs it after
     * isUninstallPrompt returned true, which guarantees both the root and its package name.
     */
    public final synchronized boolean wasPreviousDefaultLauncher(final AccessibilityNodeWrapper rootNode) {
        final String packageName = rootNode.getPackageName().toString();
        final PackageHistory history = PackageHistory.getInstance();
        final PackageHistory.HistoryEntry entry = history.findPreviousEntry(packageName);
        if (entry != null) {
            final String previousPackageName = entry.getPackageName();
            return DefaultLauncherSensor.getInstance().isDefaultLauncher(previousPackageName);
        }

        return false;
    }

    // Find the number of earlier prompts that appeared in the last three minutes.
    public final synchronized int countRecentPrompts() {
        // elapsedRealtime is monotonic and includes deep sleep, so changes to the wall clock do
        // not shift the three-minute window.
        final long now = SystemClock.elapsedRealtime();
        final Long timeNow = now;

        // Remove prompt times more than 3 minutes ago.
        Long oldest = promptTimes.peek();
        // Example: with prompts at 0s, 100s and 200s, a call at 250s drops the 0s entry, since
        // 250s is more than 180s, then adds 250s and returns 2.
        while (oldest != null && now - oldest > TimeUnit.MINUTES.toMillis(3)) {
            promptTimes.remove();
            oldest = promptTimes.peek();
        }

        promptTimes.add(timeNow);
        // One is subtracted so the current prompt is not counted; the first prompt in a window
        // returns 0.
        return promptTimes.size() - 1;
    }

    /**
     * Only events from the package installer reach this rule.
     */
    @Override
    public boolean accepts(@NonNull final String packageName) {
        return isPackageInstaller(packageName);
    }

    /**
     * A quick dismissal replaces whatever result was passed in and clears the pending state. Each
     * prompt is therefore reported as dismissed at most once.
     */
    public final HandlerEvent checkQuickDismiss(@NonNull final AccessibilityService service,
                                                @NonNull final EventSnapshot event,
                                                HandlerEvent result) {
        // A switch to the default launcher within 500ms of the prompt counts as a quick dismissal.
        final boolean isDefaultLauncher =
                DefaultLauncherSensor.getInstance().isDefaultLauncher(event.getPackageName());
        final long uninstallCancelled = event.getTimestamp();
        if (isDefaultLauncher && uninstallCancelled - lastPromptTime <= 500) {
            // The dismissal event is filled using the package that showed the prompt, not the
            // launcher's package.
            result = ScreenNodeHelper.fillPreviousForegroundInfo(service, pendingPackage,
                    new HandlerEvent(this, null, event));

            result.putValue(EventKey.STRING_LABEL, pendingLabel);
            result.putValue(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES,
                    PackageEventMonitor.getInstance().getPackagesAsJson(pendingLabel));
            result.putValue(EventKey.BOOLEAN_QUICKLY_DISAPPEARED, Boolean.TRUE);
            result.putValue(EventKey.TIME_DIFF, uninstallCancelled - lastPromptTime);

            resetPending();
        }

        return result;
    }

    /**
     * @return the title of the prompt (the node with id android:id/alertTitle) or null if none
     * could be found or if the root node is not available.
     */
    public final String extractTitle(final AccessibilityNodeWrapper rootNode) {
        if (rootNode == null) {
            return null;
        }

        final List<AccessibilityNodeWrapper> titleViews =
                rootNode.findNodesByViewId("android:id/alertTitle");
        if (titleViews == null || titleViews.size() == 0) {
            return null;
        }
        else {
            final CharSequence title = titleViews.get(0).getText();
            // The title is normalized with the same patterns as admin labels before it is used for
            // the package lookup.
            return title == null
                    ? null
                    : CaptureWarningPatterns.normalize(title.toString());
        }
    }

    /**
     * A prompt is an installer root of class FrameLayout, TextView or Button whose first
     * android:id/message node contains "uninstall".
     */
    public final boolean isUninstallPrompt(final AccessibilityNodeWrapper rootNode) {
        if (rootNode == null) {
            return false;
        }

        final CharSequence packageMaybeNull = rootNode.getPackageName();
        final CharSequence classNameMaybeNull = rootNode.getClassName();
        if (packageMaybeNull == null || classNameMaybeNull == null) {
            return false;
        }

        final String packageStr = packageMaybeNull.toString();
        final String className = classNameMaybeNull.toString();
        if (!isPackageInstaller(packageStr) || !("android.widget.FrameLayout".equals(className)
                || "android.widget.TextView".equals(className)
                || "android.widget.Button".equals(className))) {
            return false;
        }

        final List<AccessibilityNodeWrapper> title =
                rootNode.findNodesByViewId("android:id/message");
        if (title == null || title.size() == 0) {
            return false;
        }

        final CharSequence message = title.get(0).getText();
        // contains is case sensitive, so a message reading only "Uninstall" does not match.
        return message != null && message.toString().contains("uninstall");
    }

    public final void resetPending() {
        pending = false;
        pendingLabel = null;
        pendingPackage = null;
    }
}
