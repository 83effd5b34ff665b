package call.screening

import app.sms.PhoneNumbers
import com.lantavia.lambada.shared.sms.logic.InvalidLengthException
import phone.EmergencyNumbers

open class PhoneNumber(
    /**
     * The plain phone number string.
     */
    val number: String,
    /**
     * The normalized phone number; equality is based on it.
     */
    val normalizedNumber: String,
) {
    /**
     * The formatted phone number, or [number] if it cannot be formatted.
     */
    val formattedNumber: String = EmergencyNumbers.normalizeForLookup(number) ?: number

    /**
     * If normalization returns null, the raw number is used instead, so normalizedNumber is never
     * null.
     */
    constructor(number: String) : this(number, EmergencyNumbers.normalizeNumber(number) ?: number)

    /**
     * The country calling code digits of the normalized number (e.g. "40" for "+40721234567"), or
     * null when the number carries none.
     */
    val countryCode : String? = try {
        PhoneNumbers.extractCountryCode(normalizedNumber)
    } catch (e: InvalidLengthException) {
        null
    }

    /**
     * Equality uses only the normalized form, so different raw text can compare equal. hashCode
     * uses the same field to stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PhoneNumber) return false
        if (normalizedNumber != other.normalizedNumber) return false
        return true
    }

    override fun hashCode(): Int {
        return normalizedNumber.hashCode()
    }

}
