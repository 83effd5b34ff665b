package app.options;

import androidx.annotation.NonNull;

import app.resource.Resource;

/**
 * Encodes decoded resources; the strategy decides which data is written.
 */
public interface ResourceEncoder<T> extends FileEncoder<Resource<T>> {
    @NonNull
    EncodeStrategy getEncodeStrategy(@NonNull Options options);
}
