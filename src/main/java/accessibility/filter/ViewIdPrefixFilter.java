package accessibility.filter;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * A node passes unless its view id starts with the prefix, compared case-sensitively.
 */
public class ViewIdPrefixFilter extends NodeFilter {
    @NonNull
    private String viewIdPrefix;

    public ViewIdPrefixFilter(@NonNull String viewIdPrefix) {
        Objects.requireNonNull(viewIdPrefix);

        this.viewIdPrefix = viewIdPrefix;
    }

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo info)
    {
        String viewId = info.getViewIdResourceName();

        // A node without a view id always passes.
        if (viewId == null) {
            return true;
        }

        return !viewId.startsWith(this.viewIdPrefix);
    }
}
