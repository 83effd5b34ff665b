package app.options;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Writes data to the file and returns whether that succeeded.
 */
public interface FileEncoder<T> {
    boolean encode(@NonNull final T data, @NonNull final File file, @NonNull final Options options);
}
