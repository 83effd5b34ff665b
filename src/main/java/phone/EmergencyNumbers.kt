package phone

import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.telephony.PhoneNumberUtils
import app.context.AppContext
import app.core.TextNormalizer
import app.sms.PhoneNumbers
import com.lantavia.lambada.shared.phone.utils.FailEmergencyCheckException

/**
 * Emergency number detection and phone number normalization
 */
object EmergencyNumbers {

    private val mapper = TextNormalizer()

    /**
     * Last non-empty ISO codes read from TelephonyManager, uppercased; a blank read keeps the
     * previous value, and a zero timestamp means no full refresh has been stamped.
     */
    private var simCountryIso: String? = null
    private var networkCountryIso: String? = null
    private var lastCountryRefreshTime: Long = 0L

    /**
     * Format a phone number to E164 using the given ISO country code.
     */
    fun formatToE164(isoCountryCode: String?, phoneNumber: String): String? {
        // Without a country code no formatting is attempted; PhoneNumberUtils itself returns null
        // when it cannot format the number.
        return if (isoCountryCode != null) {
            PhoneNumberUtils.formatNumberToE164(phoneNumber, isoCountryCode)
        } else null
    }

    /**
     * Encodes telephony support as one character per feature, 1 if present and 0 if not: one
     * character below API 33 and six from 33 on, e.g. "110111"; if a check throws, E is appended
     * after any digits already written. Used in failure messages from checkEmergencyNumber.
     */
    fun telephonyFeatureCode(context: AppContext): String {
        val sb = StringBuilder()
        try {
            val features = mutableListOf("android.hardware.telephony")
            if (Build.VERSION.SDK_INT >= 33) {
                features.add("android.software.telecom")
                features.add("android.hardware.telephony.calling")
                features.add("android.hardware.telephony.messaging")
                features.add("android.hardware.telephony.data")
                features.add("android.hardware.telephony.subscription")
            }
            for (feature in features) {
                sb.append(if (context.packageManager.hasSystemFeature(feature)) "1" else "0")
            }
        } catch (e: Exception) {
            sb.append("E")  // exception occurred checking features
        }
        return sb.toString()
    }

    /**
     * Check if the given number is an emergency number. Returns false for null/empty input.
     */
    @Throws(FailEmergencyCheckException::class)
    fun checkEmergencyNumber(phoneNumber: String?): Boolean {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return false
        }

        // A missing context is reported as a failure rather than false, and it is thrown outside
        // the try below, so it is not rewrapped with a feature code.
        val appContext = getAppContext()
            ?: throw FailEmergencyCheckException()  // no context available

        // If normalization yields null, the raw input is used, so both platform checks get a
        // non-null string.
        var normalized = normalizeNumber(phoneNumber)
        if (normalized == null) {
            normalized = phoneNumber
        }

        try {
            if (Build.VERSION.SDK_INT >= 33) {
                // Android 13+ requires calling capability
                if (!appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CALLING)) {
                    // This early false is returned without consulting the platform emergency check
                    // at all.
                    return false
                }
            }
            // Check both original and normalized forms
            return isEmergencyNumber2(phoneNumber, appContext) || isEmergencyNumber2(normalized, appContext)
        } catch (e: Exception) {
            // Any platform failure becomes FailEmergencyCheckException carrying the message, or
            // the exception class name when there is none, plus the feature code, e.g.
            // "SecurityException | code=100000".
            val featureCode = telephonyFeatureCode(appContext)
            val detail = e.message ?: e.javaClass.simpleName
            throw FailEmergencyCheckException("$detail | code=$featureCode")
        }
    }

    /**
     * Delegates to PhoneNumbers.containsLetters.
     */
    fun isValidNumber(input: String?): Boolean {
        // True when PhoneNumbers.containsLetters reports letters, which routes the input to the
        // text normalizer in both normalizing methods.
        return PhoneNumbers.containsLetters(input)
    }

    /**
     * From API 29 the TelephonyManager check is used; older releases fall back to the static
     * PhoneNumberUtils check.
     */
    fun isEmergencyNumber2(phoneNumber: String, ctx: AppContext): Boolean {
        if (Build.VERSION.SDK_INT >= 29) {
            return ctx.getTelephonyManagerService().isEmergencyNumber(phoneNumber)
        }
        return PhoneNumberUtils.isEmergencyNumber(phoneNumber)
    }

    /**
     * Normalize the supplied phone number for emergency checks.
     * Strips #31# / *31# prefixes, lowercases alpha characters, normalizes to E164.
     */
    @Synchronized
    fun normalizeNumber(phoneNumber: String?): String? {
        // Synchronized so concurrent callers do not interleave the refreshCountryIso update of the
        // shared country fields; direct calls to refreshCountryIso take no lock.
        if (phoneNumber == null) return null
        var number = phoneNumber
        // Both prefixes are removed in this order, so "#31#*31#112" becomes "112", while
        // "*31##31#112" keeps "#31#112".
        number = number.removePrefix("#31#")
        number = number.removePrefix("*31#")

        // Anything still holding # or * is returned with only the prefix stripping applied.
        if (!number.contains("#") && !number.contains("*")) {
            if (isValidNumber(number)) {
                number = number.lowercase()
                return mapper.normalize(number)
            } else {
                // Numbers already in international + form skip the country lookup and are only
                // normalized.
                if (PhoneNumberUtils.isGlobalPhoneNumber(number) && number.startsWith("+")) {
                    return PhoneNumberUtils.normalizeNumber(number)
                } else {
                    // The network country is tried before the SIM country, so a roaming device
                    // formats local digits by the visited network's country; the plain normalizer
                    // is the last resort.
                    refreshCountryIso()
                    val networkFormatted = formatToE164(networkCountryIso, number)
                    if (networkFormatted != null) {
                        return networkFormatted
                    }
                    val simFormatted = formatToE164(simCountryIso, number)
                    return simFormatted ?: PhoneNumberUtils.normalizeNumber(number)
                }
            }
        }
        return number
    }

    /**
     * Normalize an incoming number for lookup purposes.
     */
    fun normalizeForLookup(phoneNumber: String?): String? {
        // Unlike normalizeNumber, this does no prefix stripping and no E164 formatting.
        if (phoneNumber == null) return null
        return if (isValidNumber(phoneNumber)) {
            val lower = phoneNumber.lowercase()
            mapper.normalize(lower)
        } else {
            PhoneNumberUtils.normalizeNumber(phoneNumber)
        }
    }

    /**
     * Refresh SIM / network ISO country codes at most every 5 minutes.
     */
    fun refreshCountryIso() {
        val now = SystemClock.elapsedRealtime()
        // Refreshes when 300000 ms (5 minutes) have passed or when nothing has been stamped yet;
        // the zero check matters because elapsedRealtime may be under 5 minutes soon after boot.
        if (now - lastCountryRefreshTime >= 300000L || lastCountryRefreshTime == 0L) {
            val appContext = getAppContext()
            if (appContext != null) {
                val tm = appContext.getTelephonyManagerService()
                simCountryIso = tm.simCountryIso?.uppercase()?.takeIf { it.isNotEmpty() } ?: simCountryIso
                networkCountryIso = tm.networkCountryIso?.uppercase()?.takeIf { it.isNotEmpty() } ?: networkCountryIso
                // The timestamp is stamped only when both codes are known, so a device missing
                // either one retries on every call.
                if (!simCountryIso.isNullOrEmpty() && !networkCountryIso.isNullOrEmpty()) {
                    lastCountryRefreshTime = now
                }
            }
        }
    }

    /**
     * Any exception from requireInstance is turned into null, which callers treat as no context.
     */
    fun getAppContext(): AppContext? {
        return try {
            AppContext.requireInstance()
        } catch (e: Exception) {
            null
        }
    }
}
