/*
 * Adds a display name to the Author base, which is built from a package name and a stickiness
 * flag, and makes that name part of equality.
 */
package accessibility.watchers;

import androidx.annotation.NonNull;

public class LabeledPackageTarget extends Author {
    public final String displayName;

    public LabeledPackageTarget(@NonNull String packageName, boolean sticky, @NonNull String label) {
        super(packageName, sticky);
        displayName = label;
    }

    /**
     * Returns null for a null target. A null label falls back to the target string, so
     * create("pkg", null, false) has the displayName "pkg".
     */
    public static LabeledPackageTarget create(String target, String label, boolean sticky) {
        if (target == null) return null;

        if (label == null)
            label = target;

        return new LabeledPackageTarget(target, sticky, label);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LabeledPackageTarget)) {
            return false;
        }

        LabeledPackageTarget annotatedTarget = (LabeledPackageTarget) obj;

        if (displayName == null) {
            if (annotatedTarget.displayName != null)
                return false;
        } else if (!displayName.equals(annotatedTarget.displayName))
            return false;

        return super.equals(obj);
    }
}
