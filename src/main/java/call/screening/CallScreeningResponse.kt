package call.screening

import android.telecom.CallScreeningService
import app.contact2.ContactPhoneNumber
import app.contact2.PhoneNumberDetails
import app.contact2.PhoneNumberInfo

class CallScreeningResponse @JvmOverloads constructor(
    val disallowCall: Boolean = false,
    val rejectCall: Boolean = false,
    val skipCallLog: Boolean = false,
    val skipNotification: Boolean = false,
    var silenceCall: Boolean = false,
) {
    /**
     * A known contact (ContactPhoneNumber) is never disallowed or rejected. Any other
     * PhoneNumberDetails is disallowed and rejected when blocked; it skips the call log only when
     * blocked and is silenced only when it is spam.
     */
    constructor(status: PhoneNumberInfo) : this(
        disallowCall = status is PhoneNumberDetails && status !is ContactPhoneNumber && status.blocked,
        rejectCall = status is PhoneNumberDetails && status !is ContactPhoneNumber && status.blocked,
        skipCallLog = status is PhoneNumberDetails && status.blocked,
        skipNotification = status is PhoneNumberDetails && status !is ContactPhoneNumber && status.spam,
        silenceCall = status is PhoneNumberDetails && status.spam,
    )

    /**
     * silenceCall is a var, so the value it holds when this is called is the one sent to the
     * platform.
     */
    fun toCallResponse(): CallScreeningService.CallResponse =
        CallScreeningService.CallResponse.Builder()
            .setDisallowCall(disallowCall)
            .setRejectCall(rejectCall)
            .setSkipCallLog(skipCallLog)
            .setSkipNotification(skipNotification)
            .setSilenceCall(silenceCall)
            .build()

}
