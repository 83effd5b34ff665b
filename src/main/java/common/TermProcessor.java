package common;

import androidx.annotation.NonNull;

import java.util.Set;
import java.util.TreeSet;

/**
 * Turns the sensors' term set into the array handed to the observers: terms are trimmed, blank
 * ones dropped, and the rest sorted without duplicates.
 */
public final class TermProcessor {
    private static TermProcessor instance;

    private TermProcessor() {
    }

    @NonNull
    public static synchronized TermProcessor getInstance() {
        if (instance == null) {
            instance = new TermProcessor();
        }
        return instance;
    }

    @NonNull
    public String[] process(@NonNull Set<String> terms) {
        final TreeSet<String> result = new TreeSet<>();
        for (String term : terms) {
            if (term == null) {
                continue;
            }
            final String trimmed = term.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result.toArray(new String[0]);
    }
}
