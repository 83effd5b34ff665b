/*
 * Turns a raw SMS address into a country calling code. validateAndFormat rejects addresses with
 * letters, strips parentheses and spaces, and applies an optional AddressFormatter. It then checks
 * the result with EntityExtractor.isPhoneLike. Finally, extractCountryCode matches the leading
 * digits against countryCodeLengths. A null result means rejection at one of these steps, or that
 * no prefix applied.
 */
package app.sms;

import com.lantavia.lambada.shared.sms.logic.InvalidLengthException;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import app.core.EntityExtractor;

public class PhoneNumbers {
    /**
     * Maps a calling-code prefix to the number of digits taken after the '+'. Insertion order
     * matters because keys are scanned in order, so a two-digit key such as "12" must come before
     * its one-digit fallback "1". Example: "+12025550100" matches "12" with length 4 and gives
     * "1202", while "+4412345678" falls to "4" with length 2 and gives "44".
     */
    public static final LinkedHashMap<String, Integer> countryCodeLengths = new LinkedHashMap<String, Integer>(){{
        put("12", 4);
        put("13", 4);
        put("14", 4);
        put("16", 4);
        put("17", 4);
        put("18", 4);
        put("19", 4);
        put("1", 1);

        put("21", 3);
        put("22", 3);
        put("23", 3);
        put("24", 3);
        put("25", 3);
        put("26", 3);
        put("29", 3);
        put("2", 2);

        put("35", 3);
        put("37", 3);
        put("38", 3);
        put("3", 2);

        put("42", 3);
        put("4", 2);

        put("50", 3);
        put("59", 3);
        put("5", 2);

        put("67", 3);
        put("68", 3);
        put("69", 3);
        put("6", 2);

        put("73", 2);
        put("74", 2);
        put("76", 2);
        put("77", 2);
        put("78", 2);
        put("79", 2);
        put("7", 1);

        put("80", 3);
        put("85", 3);
        put("87", 3);
        put("88", 3);
        put("8", 2);

        put("96", 3);
        put("97", 3);
        put("99", 3);
        put("9", 2);
    }};

    public static final List<String> separators = Arrays.asList("(", ")", " ");
    /**
     * Because find() is used with .* around the class, any ASCII letter anywhere matches. Letters
     * outside a-z and A-Z do not match.
     */
    public static final Pattern letterPattern = Pattern.compile(".*[a-zA-Z]+.*");

    /**
     * passThrough returns its input unchanged, so normalization amounts to separator stripping.
     */
    public static String normalize(String phoneNumber) {
        return passThrough(stripSeparators(phoneNumber));
    }

    /**
     * The formatter runs only in the no-letters branch, so it always receives false as
     * addressContainsLetters.
     */
    public static String validateAndFormat(String phoneNumber, AddressFormatter addressFormatter) throws InvalidLengthException {
        // 1. quickly return If address contains letters
        boolean addressContainsLetters = containsLetters(phoneNumber);

        if (addressContainsLetters) {
            return null;
        } else {
            // 2. normalize
            phoneNumber = PhoneNumbers.normalize(phoneNumber);

            // 3. use supplied formatter
            if (addressFormatter != null) {
                phoneNumber = addressFormatter.formatAddress(phoneNumber, addressContainsLetters);
            }

            // 4. validate phone-like
            if (!EntityExtractor.isPhoneLike(phoneNumber)) {
                // Just because it does not contain letters does not mean that it is a phone number
                return null;
            }

            // 5. extract country code
            phoneNumber = extractCountryCode(phoneNumber);
        }

        return phoneNumber;
    }

    public static boolean containsLetters(String input) {
        if (input == null) {
            return false;
        }
        return letterPattern.matcher(input).find();
    }

    public static String extractCountryCode(String phoneNumber) throws InvalidLengthException {
        // Requires a leading '+' and at least 8 characters; otherwise the result is null. Every
        // mapped length is at most 4, so once a key matches, the later length check passes and the
        // first matching key decides.
        if (phoneNumber.startsWith("+") && phoneNumber.length() >= 8) {
            for (String key : countryCodeLengths.keySet()) {
                if (phoneNumber.startsWith("+" + key)) {
                    Integer codeLength = countryCodeLengths.get(key);

                    if (codeLength == null) {
                        throw new InvalidLengthException("null country code length");
                    }

                    if (phoneNumber.length() >= codeLength + 1) {
                        String countryCode = phoneNumber.substring(1, codeLength + 1);
                        return countryCode;
                    }
                }
            }
        }
        return null;
    }

    public static String passThrough(String input) {
        return input;
    }

    /**
     * Removes only '(', ')' and spaces. Dashes and dots remain in the result.
     */
    public static String stripSeparators(String input) {
        for (String item : separators) {
            input = input.replace(item, "");
        }
        return input;
    }
}
