package accessibility.filter;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;

/**
 * A node passes unless its class name exactly equals one of the given names.
 */
public class ClassNamesFilter extends NodeFilter {
    @NonNull
    private final HashSet<String> classNames;

    public ClassNamesFilter(@NonNull String ... classNames) {
        // A null array throws; null names inside it are kept as set members.
        Objects.requireNonNull(classNames);
        this.classNames = new HashSet<>(Arrays.asList(classNames));
    }

    @Override
    public boolean matches(@NonNull AccessibilityNodeInfo info)
    {
        CharSequence className = info.getClassName();

        // A node without a class name always passes.
        if (className == null) {
            return true;
        }

        return !this.classNames.contains(className.toString());
    }
}
