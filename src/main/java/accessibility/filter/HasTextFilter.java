package accessibility.filter;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

public class HasTextFilter extends NodeFilter {
    /**
     * Only null counts as no text; zero-length text still counts as present.
     */
    final boolean mustBeEmpty;

    public HasTextFilter(final boolean mustBeEmpty) {
        this.mustBeEmpty = mustBeEmpty;
    }

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo info)
    {
        CharSequence text = info.getText();
        return this.mustBeEmpty ? text == null : text != null;
    }
}
