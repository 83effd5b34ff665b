package app.events2;

import accessibility.AccessibilityData;

/**
 * Callbacks for app snapshots and accessibility signals.
 */
public interface EventListener {
    void onEvent(AppSnapshot event);

    void onSignal(AccessibilityData data);
}
