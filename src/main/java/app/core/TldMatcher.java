/*
 * Matches a string exactly against the top-level domain set held by Environment2, so
 * Environment2.initialize must run first, or requireInstance throws.
 */
package app.core;

import androidx.annotation.NonNull;

import java.util.Set;

public class TldMatcher implements StringMatcher{
    public static TldMatcher instance;

    public static synchronized TldMatcher getInstance() {
        if (instance == null) {
            instance = new TldMatcher();
        }
        return instance;
    }

    @Override
    public boolean matches(@NonNull String input) {
        // Each call copies the whole set through getTlds.
        return getTlds().contains(input);
    }

    @NonNull
    public Set<String> getTlds() {
        return Environment2.requireInstance().getTlds();
    }
}
