package accessibility.filter;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

public class ClickableFilter extends NodeFilter {
    final boolean invert;

    public ClickableFilter(final boolean invert) {
        this.invert = invert;
    }

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo info) {
        // With invert false, only clickable nodes match; with invert true, only non-clickable
        // nodes match.
        return info.isClickable() == !this.invert;
    }
}
