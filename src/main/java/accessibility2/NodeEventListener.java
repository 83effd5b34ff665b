package accessibility2;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

/** Listener for accessibility events that passed the monitor's filtering. */
public interface NodeEventListener {
    /**
     * Called for each accessibility event of a package that is not whitelisted.
     *
     * @param accessibilityService active accessibility service instance
     * @param packageName package associated with the event
     * @param className event class name reported by Accessibility
     * @param event raw accessibility event
     * @param sourceNode source node when available
     * @param trackedAppChanged whether this event advanced {@link PackageHistory}
     */
    void onNodeEvent(
            @NonNull AccessibilityService accessibilityService,
            @NonNull String packageName,
            @NonNull String className,
            @NonNull AccessibilityEvent event,
            AccessibilityNodeInfo sourceNode,
            boolean trackedAppChanged);

    /**
     * Called when {@link PackageHistory} records a package change.
     *
     * @param packageName package selected as the current foreground owner
     */
    void onPackageChanged(@NonNull String packageName);
}
