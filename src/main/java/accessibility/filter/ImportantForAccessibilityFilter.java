package accessibility.filter;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

public class ImportantForAccessibilityFilter extends NodeFilter {
    /**
     * The annotation only silences lint; this method needs API 24, so callers must not reach it on
     * older devices.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo info)
    {
        // Passes only nodes not marked important for accessibility.
        return !info.isImportantForAccessibility();
    }
}
