package phone;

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
}
