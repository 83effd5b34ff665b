/*
 * Reads SMS rows into SmsMessage2 objects and normalizes sender addresses. readSms takes type,
 * address, body, date and the optional sim_slot column from the cursor's current row.
 * normalizeAddress runs PhoneNumbers.validateAndFormat with standardizeAddress as its formatter.
 * standardizeAddress tries formatToE164 and keeps the longer of the original and the formatted
 * strings.
 */
package app.sms;

import android.database.Cursor;
import android.telephony.PhoneNumberUtils;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import sms.SmsMessage2;

public class SmsReader {
    public static final ExceptionReporter logger = ExceptionReporter.getInstance();

    public static final LmbLogger tagProvider = LmbLogger.getInstance();
    public static final String logTag = tagProvider.getTag(SmsReader.class);

    /**
     * Returns null and reports the problem when type is missing or not an integer; the report
     * includes at most five characters of the bad value. A missing address, body or date column
     * throws IllegalArgumentException from getColumnIndexOrThrow.
     */
    public static SmsMessage2 readSms(AppContext context, Cursor cursor) {
        String typeString = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        if (typeString == null) {
            logger.handleException(new Exception("SMS type was null"));
            return null;
        }

        int smsType = -1;
        try {
            smsType = Integer.parseInt(typeString);
        } catch (Exception e){
            logger.handleException(new Exception("Failed to parse SMS type: " + typeString.substring(0, Math.min(typeString.length(), 5))));
            return null;
        }
        String number = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
        String time = cursor.getString(cursor.getColumnIndexOrThrow("date"));

        // Stays -1 when the column is absent or unreadable.
        int simSlot = -1;
        try {
            simSlot = cursor.getInt(cursor.getColumnIndexOrThrow("sim_slot"));
        } catch (Exception e) {
            // the sim_slot column is not always present
        }

        return new SmsMessage2(context, number, body, time, smsType, 1, simSlot);
    }

    public static String normalizeAddress(@NonNull String address) {
        try {
            // Any exception raised during validation, including InvalidLengthException, is
            // reported and turns into null, the same result as a rejected address.
            return PhoneNumbers.validateAndFormat(address, (addressString, containsLetters) -> standardizeAddress(addressString, containsLetters));
        } catch (Exception e) {
            ExceptionReporter.getInstance().handleException(e);
        }
        return null;
    }

    public static boolean containsLetters(String input) {
        return PhoneNumbers.containsLetters(input);
    }

    @NonNull
    public static String standardizeAddress(@NonNull String address, boolean containsLetters) {
        String standardizedNumber = "";

        try {
            standardizedNumber = formatToE164(address, containsLetters);
        } catch (Exception e) {
            ExceptionReporter.getInstance().handleException(new Exception("Exception while trying to standardize address"));
        }

        // Equal or shorter output keeps the original. For example, "5550100" comes back unchanged
        // from formatToE164 because it is under 8 characters. A successful E.164 conversion adds
        // '+' and a country code, so it is longer and wins.
        if (standardizedNumber.length() > address.length()) {
            // formatted number is longer (has more info in it)
            return standardizedNumber;
        } else {
            return address;
        }
    }

    @NonNull
    public static String formatToE164(@NonNull String address, boolean containsLetters) {
        // Inputs under 8 characters, or inputs with letters, are returned unchanged.
        if ((address.length() < 8) || containsLetters) {
            return address;
        }

        // Numbers already starting with '+' are returned as they are. Others are converted only
        // when the SIM country is known and non-empty, because formatNumberToE164 needs a region.
        if (!address.startsWith("+")) {
            //region is hard requirement for formatNumberToE164()
            String simCountryIso = SimCountryCache.getSimCountryIso();

            if (simCountryIso != null && !simCountryIso.equals("")) {
                address = PhoneNumberUtils.formatNumberToE164(address, simCountryIso);
            }
        }

        // formatNumberToE164 returns null for a number it cannot format. That null becomes the
        // empty string, which standardizeAddress then discards in favour of the original.
        if (address != null) {
            return address;
        } else {
            return "";
        }

    }
}
