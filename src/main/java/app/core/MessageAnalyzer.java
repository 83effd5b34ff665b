package app.core;

import android.util.Patterns;

import androidx.annotation.NonNull;

import app.errors.MetricsSink;
import app.logging.Logger;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text statistics of one message: its normalized form, the URLs ("words") and phone numbers
 * ("similar words") in it, character and token counts, and a similarity hash. Results are worked
 * out on first read, so setLimit must be called before reading any of them.
 */
public class MessageAnalyzer {
    /** Phone-number candidates: a digit run with the usual separators around it. */
    private static final Pattern PHONE_CANDIDATE = Pattern.compile("[+(]?[0-9][0-9\\s()\\-]{5,}[0-9]");
    /** Tokens at least this long that mix letters and digits count as random words. */
    private static final int RANDOM_WORD_MIN_LENGTH = 8;

    public final TextNormalizer normalizer;
    public final StringMatcher tldMatcher;
    public final String text;
    public final MetricsSink metricsSink;
    public final Logger logger;

    /** Maximum number of characters analysed; 0 or less analyses the whole text. */
    public int limit = 0;

    private boolean analysed = false;
    private String normalizedText = "";
    private Set<String> words = new LinkedHashSet<>();
    private Set<String> similarWords = new LinkedHashSet<>();
    private int similarCount;
    private int uniqueSimilarCount;
    private int latinCount;
    private int randomWordCount;
    private int innerCount;
    private int digitCount;

    public MessageAnalyzer(@NonNull TextNormalizer normalizer,
                           @NonNull StringMatcher tldMatcher,
                           String text,
                           @NonNull MetricsSink metricsSink,
                           @NonNull Logger logger) {
        this.normalizer = normalizer;
        this.tldMatcher = tldMatcher;
        this.text = text == null ? "" : text;
        this.metricsSink = metricsSink;
        this.logger = logger;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /** The text cut to the limit. */
    @NonNull
    public String getText() {
        return (limit > 0 && text.length() > limit) ? text.substring(0, limit) : text;
    }

    private synchronized void analyse() {
        if (analysed) {
            return;
        }
        analysed = true;
        final String input = getText();
        try {
            normalizedText = normalizer.normalize(input);
            words = EntityExtractor.extractAll(Patterns.WEB_URL, Patterns.IP_ADDRESS, tldMatcher, input);

            final Matcher m = PHONE_CANDIDATE.matcher(input);
            while (m.find()) {
                final String candidate = m.group().trim();
                if (EntityExtractor.isPhoneLike(candidate)) {
                    similarWords.add(EntityExtractor.stripSeparators(candidate));
                }
            }

            final Set<String> uniqueSimilar = new HashSet<>();
            for (String token : normalizedText.split(" ")) {
                if (token.isEmpty()) {
                    continue;
                }
                boolean hasLatin = false;
                boolean hasOtherLetter = false;
                boolean hasLetter = false;
                boolean hasDigit = false;
                for (int i = 0; i < token.length(); i++) {
                    final char c = token.charAt(i);
                    if (Character.isDigit(c)) {
                        hasDigit = true;
                        digitCount++;
                    } else if (Character.isLetter(c)) {
                        hasLetter = true;
                        if (Character.UnicodeScript.of(c) == Character.UnicodeScript.LATIN) {
                            hasLatin = true;
                            latinCount++;
                        } else {
                            hasOtherLetter = true;
                        }
                        // Upper-case letters inside a word, as in "PayPaL".
                        if (i > 0 && Character.isUpperCase(c)) {
                            innerCount++;
                        }
                    }
                }
                // A word mixing Latin and other-script letters looks like a spoofed (similar)
                // word.
                if (hasLatin && hasOtherLetter) {
                    similarCount++;
                    uniqueSimilar.add(token.toLowerCase(Locale.ROOT));
                }
                if (hasLetter && hasDigit && token.length() >= RANDOM_WORD_MIN_LENGTH) {
                    randomWordCount++;
                }
            }
            uniqueSimilarCount = uniqueSimilar.size();
        } catch (Exception e) {
            metricsSink.handleException(e);
        }
    }

    @NonNull
    public String getNormalizedText() {
        analyse();
        return normalizedText;
    }

    /** The URLs found in the text. */
    @NonNull
    public Set<String> getWords() {
        analyse();
        return words;
    }

    /** The phone numbers found in the text, separators removed. */
    @NonNull
    public Set<String> getSimilarWords() {
        analyse();
        return similarWords;
    }

    public int getSimilarCount() {
        analyse();
        return similarCount;
    }

    public int getUniqueSimilarCount() {
        analyse();
        return uniqueSimilarCount;
    }

    public int getLatinCount() {
        analyse();
        return latinCount;
    }

    public int getRandomWordCount() {
        analyse();
        return randomWordCount;
    }

    public int getInnerCount() {
        analyse();
        return innerCount;
    }

    public int getDigitCount() {
        analyse();
        return digitCount;
    }

    /**
     * 64-bit SimHash of the lower-cased normalized text over its character 2- and 3-grams, with
     * type mixed into every n-gram hash, so only hashes of the same type compare. Close texts
     * give hashes a small Hamming distance apart.
     */
    @NonNull
    public Hash hash(int type) {
        final String normalized = getNormalizedText().toLowerCase(Locale.ROOT);
        final int[] weights = new int[64];
        for (String ngram : MinHash.ngramSet(normalized)) {
            long h = MinHash.hashString(ngram) * 0x9E3779B97F4A7C15L ^ type;
            h ^= (h >>> 29);
            h *= 0xBF58476D1CE4E5B9L;
            h ^= (h >>> 32);
            for (int bit = 0; bit < 64; bit++) {
                weights[bit] += ((h >>> bit) & 1L) != 0 ? 1 : -1;
            }
        }
        long value = 0L;
        for (int bit = 0; bit < 64; bit++) {
            if (weights[bit] > 0) {
                value |= 1L << bit;
            }
        }
        return new Hash(type, value);
    }

    /** A similarity hash and the type it was made with. */
    public static final class Hash {
        public final int type;
        public final long bits;

        public Hash(int type, long bits) {
            this.type = type;
            this.bits = bits;
        }

        /** The hash as 16 lower-case hex digits. */
        @NonNull
        public String getValue() {
            return String.format(Locale.ROOT, "%016x", bits);
        }
    }
}
