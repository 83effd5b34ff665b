package app.naming;

import androidx.annotation.NonNull;

/**
 * A name compared by its text. An empty name (what a missing name becomes) is ignored.
 */
public class BaseName {
    @NonNull
    private final String text;

    public BaseName(@NonNull String text) {
        this.text = text;
    }

    public boolean isIgnored() {
        return text.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return text.equals(((BaseName) o).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return text;
    }
}
