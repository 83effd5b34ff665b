package app.options;

import androidx.annotation.NonNull;

import java.io.IOException;

import app.resource.Resource;

/**
 * handles() reports whether decode() can read this source with these options.
 */
public interface ResourceDecoder<T, Z> {
    boolean handles(@NonNull T source, @NonNull Options options) throws IOException;

    Resource<Z> decode(@NonNull T source, int width, int height, @NonNull Options options)
            throws IOException;
}
