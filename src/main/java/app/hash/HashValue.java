package app.hash;

import androidx.annotation.NonNull;

/**
 * A hash (such as the md5 of a scanned APK) carried as its text.
 */
public class HashValue {
    @NonNull
    private final String value;

    public HashValue(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    @Override
    public String toString() {
        return value;
    }
}
