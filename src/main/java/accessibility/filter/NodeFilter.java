package accessibility.filter;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

public abstract class NodeFilter {
    public abstract boolean matches(@NonNull AccessibilityNodeInfo info);

    /**
     * This is always the exact negation of matches.
     */
    public boolean matchesNot(@NonNull AccessibilityNodeInfo info) {
        return !this.matches(info);
    }
}
