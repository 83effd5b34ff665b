/*
 * Contract for objects that supply a non-null tag string.
 */
package app.support2;

import androidx.annotation.NonNull;

public interface TagProvider {
    @NonNull
    String getTag();
}
