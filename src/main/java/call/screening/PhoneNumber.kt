package call.screening

import app.sms.SmsReader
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
    val formattedNumber: String = EmergencyNumbers.instance.normalizeForLookup(number) ?: number

    /**
     * If normalization returns null, the raw number is used instead, so normalizedNumber is never
     * null.
     */
    constructor(number: String) : this(number, EmergencyNumbers.instance.normalizeNumber(number) ?: number)

    val countryCode : String? = SmsReader.normalizeAddress(normalizedNumber)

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
