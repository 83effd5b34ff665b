package foreground;

import android.app.ForegroundServiceStartNotAllowedException;
import android.os.Build;

/**
 * Tells a refused foreground-service start (Android 12 and later) apart from other failures.
 */
public final class ForegroundStartChecker {
    private ForegroundStartChecker() {
    }

    public static boolean isForegroundNotAllowed(Exception ex) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ex instanceof ForegroundServiceStartNotAllowedException;
    }
}
