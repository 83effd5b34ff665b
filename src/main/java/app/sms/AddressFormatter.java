/*
 * Callback that rewrites an address. PhoneNumbers.validateAndFormat calls it after stripping
 * separators.
 */
package app.sms;

public interface AddressFormatter {
    String formatAddress(String address, boolean addressContainsLetters);
}
