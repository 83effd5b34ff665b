package accessibility2;

import android.accessibilityservice.AccessibilityServiceInfo;

/** Thread-safe holder for a flag of the connected accessibility service. */
public class ServiceFlagState {
    private static ServiceFlagState instance;

    private final Object lock = new Object();
    /**
     * Mirrors FLAG_INCLUDE_NOT_IMPORTANT_VIEWS from the latest updateFlags call; false until the
     * first call.
     */
    private boolean enhancedMode;

    /** Returns the singleton flag state holder. */
    public static synchronized ServiceFlagState getInstance() {
        if (instance == null) {
            instance = new ServiceFlagState();
        }
        return instance;
    }

    /** Returns whether the connected service has the checked flag set. */
    public boolean isEnhancedMode() {
        boolean ret;
        // Reads and writes share one lock, so readers on other threads see the latest updateFlags
        // value.
        synchronized (lock) {
            ret = enhancedMode;
        }
        return ret;
    }

    /**
     * Updates the cached flag from the accessibility service info flags.
     *
     * @param flags raw accessibility service flags
     */
    public void updateFlags(int flags) {
        synchronized (lock) {
            enhancedMode = (flags & AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS) != 0;
        }
    }
}
