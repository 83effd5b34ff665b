package accessibility.filter;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.Set;

/**
 * Keeps the caller's set, so later changes to that set alter the filter.
 */
public class ViewIdSetFilter extends NodeFilter {
    @NonNull
    private Set<String> viewIds;

    public ViewIdSetFilter(@NonNull Set<String> viewIds) {
        Objects.requireNonNull(viewIds);
        this.viewIds = viewIds;
    }

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo info)
    {
        // How a node without a view id behaves depends on the passed set's contains(null).
        return !this.viewIds.contains(info.getViewIdResourceName());
    }
}
