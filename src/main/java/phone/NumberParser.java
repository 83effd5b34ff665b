package phone;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Reads the numeric terms of the scam-alert sensors.
 */
public final class NumberParser {
    private NumberParser() {
    }

    /**
     * @return the term's value as an int, or -1 when it is not a number that fits one
     */
    public static int parseCode(@NonNull String term) {
        try {
            return Integer.parseInt(term.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** True when the trimmed term is a non-empty run of decimal digits. */
    public static boolean isNumeric(@NonNull String term) {
        final String trimmed = term.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            if (!Character.isDigit(trimmed.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Blank terms are not used; numeric terms must parse to a code. */
    public static boolean isAllowed(@NonNull Context context, @NonNull String term) {
        if (term.trim().isEmpty()) {
            return false;
        }
        return !isNumeric(term) || parseCode(term) >= 0;
    }
}
