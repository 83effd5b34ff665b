package app.message;

import androidx.annotation.NonNull;

import app.sms.SmsReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a phone number with its characteristics and JSON representation.
 */
public class PhoneNumber {

    @NonNull
	public final String address;
	public final int length;
	public final boolean includeAlpha;
	public final String countryCode;

	/**
	 * address must be non-null; MessageRecord maps a null phone to "" before calling this.
	 */
	public PhoneNumber(@NonNull String address) {
		this.address = address;
		length = address.length();
		includeAlpha = SmsReader.containsLetters(address);
		// countryCode is null for addresses containing letters, so the JSON for alphanumeric
		// senders has no cc.
		countryCode = includeAlpha ? null : SmsReader.normalizeAddress(address);
	}

    @NonNull
    public String getAddress() {
		return address;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public boolean isAlpha() {
		return includeAlpha;
	}

	public int getLength() {
		return length;
	}

    /**
     * Converts phone number details to a JSON object.
     *
     * @return A JSON object containing phone number details.
     * @throws JSONException If converting to JSON fails.
     */
    @NonNull
    public JSONObject toJson() throws JSONException {
	    JSONObject json = new JSONObject();
		json.put("adr_len", getLength());
		json.put("adr_alpha", isAlpha());
		// org.json's put with a null value removes the key, so a null countryCode leaves cc out.
		json.put("cc", getCountryCode());
		return json;
	}
}
