package app.core;

/**
 * Handles the text normalisation steps for the string comparison algorithms
 */
public class TextNormalizer {

    /**
     * Runs of these characters, including CR and LF, collapse into one space. Plain spaces and
     * tabs are not part of the set.
     */
    private static final String PUNCTUATION = "[.,:;'`~*\u00a1!\u00bf?<>(){}_=^#$\u20ac&%@\\\\|/\"\\[\\]\\-+\r\n]+";

    /**
     *
     * @param input text to normalise
     * @return text segmented into single space separated tokens after punctuation removal
     */
    public String normalize(String input) {
        if (input.isEmpty()){
            return input;
        }
        // For example, "Hi,  there!" becomes "Hi there".
        return collapseSpaces(input.replaceAll(PUNCTUATION, " "));
    }

    /**
     * @param input String to collapse spaces
     * @return string without leading, trailing or consecutive spaces
     */
    public String collapseSpaces(String input) {
        if (input.isEmpty()){
            return input;
        }
        return input.trim().replaceAll(" +", " ");
    }
}
