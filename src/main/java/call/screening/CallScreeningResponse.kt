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
     * A ContactPhoneNumber always disallows and rejects the call. A PhoneNumberDetails skips the
     * call log only when blocked and is silenced only when it is spam.
     */
    constructor(status: PhoneNumberInfo) : this(
        disallowCall = status is ContactPhoneNumber,
        rejectCall = status is ContactPhoneNumber,
        skipCallLog = status is PhoneNumberDetails && status.isBlocked(),
        skipNotification = status is ContactPhoneNumber && status.isSpam(),
        silenceCall = status is PhoneNumberDetails && status.isSpam(),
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
