package app.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Random;

/**
 * MinHash over character 2- and 3-grams, used to estimate how similar two texts are.
 */
public final class MinHash {

    private static final long MersennePrime = (1L << 61) - 1;
    public static final long[] multipliers;
    public static final long[] offsets;

    public static final int NUM_PERM = 128;


    static {
        // The fixed seed gives every process the same parameters, so signatures stay comparable
        // between runs. Multipliers start at 1, so no permutation multiplies by zero.
        Random r = new Random(1);
        multipliers = randomArray(1, r);
        offsets = randomArray(0, r);
    }

    /**
     * @param inputText the (already normalised) text to find the similarity of
     * @return MinHash signature of the inputText segmented into char n-grams of length 2 and 3
     */
    public static int[] minHashSignature(String inputText){
        long[] hashes = hashNgrams(inputText);
        if (hashes.length == 0){
            // Text shorter than two characters has no n-grams and gets an empty signature.
            return new int[0];
        }
        int[] signature = new int[NUM_PERM];

        for (int i=0; i< NUM_PERM; i++){
            long a = multipliers[i], b = offsets[i];
            long min = Long.MAX_VALUE;
            for (long hash : hashes){
                // Each (a, b) pair acts as one hash permutation. The minimum over all n-grams
                // fills one signature slot.
                long value = ((hash * a) + b) % MersennePrime;
                min = Math.min(min, value);
            }
            // The cast keeps only the low 32 bits of the minimum.
            signature[i] = (int) min;
        }
        return signature;
    }

    /**
     * @param inputText the (already normalised) text to find the similarity of
     * @return the distinct n-grams of length 2 and 3
     */
    public static String[] ngrams(String inputText){
        HashSet<String> ngrams = ngramSet(inputText);
        String[] ngramsArray = new String[ngrams.size()];
        ngrams.toArray(ngramsArray);
        return ngramsArray;
    }

    public static HashSet<String> ngramSet(final String inputText) {
        final int length = inputText.length();
        // Produces distinct n-grams: "abcd" gives ab, bc, cd, abc and bcd.
        return new HashSet<String>(){{
            for (int size = 2; size <= 3; size++){
                for (int i = 0; i <= length-size; i++){
                    add(inputText.substring(i, i+size));
                }
            }
        }};
    }

    /**
     * @param inputText the (already normalised) text to find the similarity of
     * @return the signature of inputText with NUM_PERM hashes, or an empty array if the text is empty
     */
    public static int[] signature(String inputText){
        if (inputText.isEmpty()) {
            return new int[0];
        }
        return minHashSignature(inputText);
    }

    /**
     * @param inputText string to create hashes from
     * @return unsigned 32-bit hashes, taken from SHA-1 digests, of the n-grams of the inputText
     */
    public static long[] hashNgrams(final String inputText){
        String[] ngramTokens = ngrams(inputText);
        long[] hashes = new long[ngramTokens.length];
        for (int i=0; i<ngramTokens.length; i++){
            hashes[i] = hashString(ngramTokens[i]);
        }
        return hashes;
    }

    public static long randomParam(final long min, Random r){
        // Returns a value in [min, MersennePrime).
        return min + Double.valueOf(r.nextDouble() * (MersennePrime - min)).longValue();
    }

    public static long[] randomArray(final long min, Random r){
        long[] result = new long[NUM_PERM];
        for (int i = 0; i < NUM_PERM; i++){
            result[i] = randomParam(min, r);
        }
        return result;
    }

    public static long hashString(final String input) {
        try {
            byte [] hash = MessageDigest.getInstance("SHA-1").digest(input.getBytes(StandardCharsets.UTF_8));
            // Reads the first four digest bytes in reverse order (little-endian). The mask makes
            // the result unsigned.
            byte[] b = new byte[] {hash[3], hash[2], hash[1], hash[0]};
            return Integer.valueOf(ByteBuffer.wrap(b).getInt()).longValue() & 0xFFFFFFFFL;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
