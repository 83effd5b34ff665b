package app.options;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import app.util.Preconditions;

/**
 * Identified only by its key string; the default value and updater play no part in equality.
 */
public final class Option<T> {
    /**
     * Shared no-op; options using it add no bytes to a digest.
     */
    private static final OptionUpdater<Object> EMPTY_UPDATER = new OptionUpdater<Object>() {
        @Override
        public void updateBytes(
                @NonNull byte[] keyBytes,
                @NonNull Object value,
                @NonNull MessageDigest messageDigest) {
            // Do nothing.
        }
    };

    private final T value;
    private final String key;
    private final OptionUpdater<T> updater;

    private volatile byte[] cachedKeyBytes;

    @NonNull
    public static <T> Option<T> of(@NonNull String key, T defaultValue, @NonNull OptionUpdater<T> updater) {
        return new Option<>(key, defaultValue, updater);
    }

    @NonNull
    public static <T> OptionUpdater<T> emptyUpdater() {
        // The cast holds for any T because this updater never reads its value.
        return (OptionUpdater<T>) EMPTY_UPDATER;
    }

    @SuppressWarnings("unused")
    @NonNull
    public static <T> Option<T> ofKey(@NonNull String key) {
        return new Option<>(key, null, Option.<T>emptyUpdater());
    }

    @NonNull
    public static <T> Option<T> withValue(@NonNull String key, @NonNull T value) {
        return new Option<>(key, value, emptyUpdater());
    }

    private Option(@NonNull String key, T value, @NonNull OptionUpdater<T> updater) {
        // A null or empty key is rejected here.
        this.key = Preconditions.checkNotEmpty(key);
        this.value = value;
        this.updater = Preconditions.checkNotNull(updater);
    }

    public T getValue() {
        return value;
    }

    @NonNull
    private byte[] getKeyBytes() {
        // Two threads may both compute the bytes; either result holds the same content.
        if (cachedKeyBytes == null) {
            cachedKeyBytes = key.getBytes(Key.UTF8_CHARSET);
        }
        return cachedKeyBytes;
    }

    @Override
    public String toString() {
        return "Option{"
                + "key='" + key + '\''
                + '}';
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {
        if (o instanceof Option) {
            Option<?> other = (Option<?>) o;
            return this.key.equals(other.key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * Sends the key bytes and the value to the updater; with the empty updater the digest stays
     * unchanged.
     */
    void update(@NonNull T value, @NonNull MessageDigest md) {
        updater.updateBytes(getKeyBytes(), value, md);
    }

    public interface OptionUpdater<T> {
        void updateBytes(
                @NonNull byte[] keyBytes,
                @NonNull T value,
                @NonNull MessageDigest messageDigest);
    }
}
