package accessibility.filter;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * A node passes unless its class name equals the given one exactly.
 */
public class ClassNameFilter extends NodeFilter {
    @NonNull
    private final String className;

    public ClassNameFilter(@NonNull String className) {
        Objects.requireNonNull(className);
        this.className = className;
    }

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo info)
    {
        CharSequence className = info.getClassName();

        // A node without a class name always passes.
        if (className == null) {
            return true;
        }

        return !this.className.contentEquals(className);
    }
}
