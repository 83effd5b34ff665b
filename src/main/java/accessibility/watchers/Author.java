package accessibility.watchers;

import androidx.annotation.NonNull;

/**
 * The app a watcher belongs to. Sticky targets stay watched; a watcher merged with a sticky one
 * becomes sticky. Equality and hash go by the package name only, since the flag can change.
 */
public class Author {
    @NonNull
    public final String packageName;
    public boolean sticky;

    public Author(@NonNull String packageName, boolean sticky) {
        this.packageName = packageName;
        this.sticky = sticky;
    }

    @NonNull
    public String getPackageName() {
        return packageName;
    }

    public boolean isSticky() {
        return sticky;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Author)) {
            return false;
        }
        return packageName.equals(((Author) obj).packageName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return packageName;
    }
}
