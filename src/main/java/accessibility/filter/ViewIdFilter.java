package accessibility.filter;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * A node passes unless its view id equals the given one exactly.
 */
public class ViewIdFilter extends NodeFilter {
    @NonNull
    private final String viewId;

    public ViewIdFilter(@NonNull String viewId) {
        Objects.requireNonNull(viewId);
        this.viewId = viewId;
    }

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo info) {
        // A node without a view id always passes.
        return !this.viewId.equals(info.getViewIdResourceName());
    }
}
