package call.screening

import android.content.Intent
import android.telecom.Call
import android.telephony.TelephonyManager
import com.lantavia.lambada.shared.phone.utils.FailEmergencyCheckException
import phone.EmergencyNumbers

/**
 * One call as CallMonitor sees it: the caller's number and, for a call handed over by the
 * screening service, its Call.Details.
 *
 * kind 0: a call reported by the phone state (listener or broadcast), which cannot be screened.
 * kind 1: a call handed over by the screening service, which can be answered through it.
 */
class CallInfo private constructor(
    val kind: Int,
    val number: String?,
    val callDetails: Call.Details?,
) {
    /**
     * Identifies the call across its state changes; it is the caller's number, or "" when hidden.
     */
    class HandleInfo(val id: String)

    val handleInfo: HandleInfo = HandleInfo(number ?: "")

    /**
     * Emergency calls are always allowed and left alone. When the check cannot be made the call
     * is treated as an emergency one, so it is never blocked by mistake.
     */
    val isAllowedCall: Boolean by lazy {
        try {
            EmergencyNumbers.checkEmergencyNumber(number)
        } catch (e: FailEmergencyCheckException) {
            true
        }
    }

    /**
     * A call whose number is hidden or unknown cannot be looked up.
     */
    val isSuspicious: Boolean
        get() = number.isNullOrEmpty()

    companion object {
        /**
         * From a PhoneStateListener callback; the number may be empty without call log access.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun fromNumber(state: Int, phoneNumber: String?): CallInfo? =
            CallInfo(0, phoneNumber, null)

        /**
         * From a PHONE_STATE broadcast; null when it carries no state.
         */
        @JvmStatic
        fun fromIntent(intent: Intent): CallInfo? {
            if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) == null) return null
            @Suppress("DEPRECATION")
            val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
            return CallInfo(0, number, null)
        }

        /**
         * From the screening service, for a call that is ringing.
         */
        @JvmStatic
        fun fromDetails(details: Call.Details): CallInfo? =
            CallInfo(1, details.handle?.schemeSpecificPart, details)
    }
}
