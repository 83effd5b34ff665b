package app.core;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Text normalisation shared by the screen rules, and the patterns that take the app name out of
 * the system's screen-capture warning. Normalised text is lower case, with no-break spaces turned
 * into spaces and runs of white space collapsed into one; punctuation is kept, so patterns and
 * keyword lists are written in that form (for example "activate device admin app?").
 */
public final class CaptureWarningPatterns {
    /**
     * Group 1 is the app name, in the wording of the system's capture dialog across Android
     * versions (normalised form).
     */
    public static final List<Pattern> CAPTURE_PATTERNS = Collections.unmodifiableList(Arrays.asList(
            Pattern.compile("^(.+?) will start capturing everything that's displayed on your screen"),
            Pattern.compile("^(.+?) will have access to all of the information that is visible on your screen"),
            Pattern.compile("start recording or casting with (.+?)\\?"),
            Pattern.compile("allow (.+?) to share or record\\?")));

    private CaptureWarningPatterns() {
    }

    /** Null gives an empty string. */
    @NonNull
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return text.replace('\u00A0', ' ')
                .replace('\u2019', '\'')
                .trim()
                .replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
    }

    @NonNull
    public static List<Pattern> defaultCapturePatterns() {
        return CAPTURE_PATTERNS;
    }
}
