package tracker;

import androidx.annotation.NonNull;

import app.naming.BaseName;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Name of an Android package.
 */

public class PackageName extends BaseName {

    /**
     * @param text Regular string containing the name.
     */
    public PackageName(String text) {
        // null becomes the empty string, so a null name and an empty name are built from the same
        // text.
        super(text == null? "" : text);
    }

    public PackageName(CharSequence text) {
        // A null CharSequence takes the same path as a null String.
        this(text == null? null : text.toString());
    }

    /**
     * Helper method.
     *
     * @return Set containing the string forms of the non-null names.
     */
    public static Set<String> toStringSet(@NonNull Collection<PackageName> samples) {

        // Null entries are skipped, and names with the same string form end up once.
        HashSet<String> names = new HashSet<>();
        for (PackageName s : samples) {
            if (s == null) {
                continue;
            }
            names.add( s.toString() );
        }
        return names;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return super.toString();
    }
}
