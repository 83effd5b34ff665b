package app.options;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import app.collection.SimpleArrayMap;
import app.util.ArrayMap;

/**
 * Maps options to values for use as a cache key; equality and hash follow the stored entries.
 */
public final class Options implements Key {
    private final SimpleArrayMap<Option<?>, Object> values = new ArrayMap<Option<?>, Object>();

    @SuppressWarnings("unchecked")
    private static <T> void updateValue(
            @NonNull Option<T> option,
            @NonNull Object value,
            @NonNull MessageDigest md) {

        option.update((T) value, md);
    }

    @NonNull
    public <T> Options put(@NonNull Option<T> option, @NonNull T value) {
        // Putting the same option again replaces its value, since options match by key.
        values.put(option, value);

        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(@NonNull Option<T> option) {
        // An option with no stored value falls back to its default, which may be null.
        return values.containsKey(option)
                ? (T) values.get(option)
                : option.getValue();
    }

    public void putAll(@NonNull Options other) {
        values.putAll(other.values);
    }

    public Options remove(@NonNull Option<?> option) {
        values.remove(option);
        return this;
    }

    @Override
    public void updateDigest(@NonNull MessageDigest messageDigest) {
        // Bytes go in the map's index order. Only values that were put are digested; defaults add
        // nothing.
        for (int i = 0; i < values.size(); i++) {
            Option<?> key = values.keyAt(i);
            Object value = values.valueAt(i);

            updateValue(key, value, messageDigest);
        }
    }

    @SuppressWarnings({"EqualsWhichDoesntCheckParameterClass"})
    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            return values.equals(other.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{values=" + values + '}';
    }
}
