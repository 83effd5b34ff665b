package accessibility.filter;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

public class FocusableFilter extends NodeFilter {
    final boolean invert;

    public FocusableFilter(final boolean invert) {
        this.invert = invert;
    }

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo info)
    {
        // With invert false, only focusable nodes match; with invert true, only non-focusable
        // nodes match.
        return info.isFocusable() == !this.invert;
    }
}
