/*
 * Errors that the account privacy commands report through their callbacks. They form a sealed set
 * of fixed object cases plus Unknown, which carries a raw Int code.
 */
package com.lantavia.accountprivacy.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioError

sealed class AccountPrivacyError : EvroVioError() {

    object InvalidParameterEmail : AccountPrivacyError()

    object DuplicateEmail : AccountPrivacyError()

    object LimitReached : AccountPrivacyError()

    object ForeverLimitReached : AccountPrivacyError()

    object InvalidCode : AccountPrivacyError()

    object EmailNotFound : AccountPrivacyError()

    object ResendLimitReached : AccountPrivacyError()

    object InvalidPair : AccountPrivacyError()

    object EmailBanned : AccountPrivacyError()

    /**
     * This is the only case with state, and it does not override equals. Match it by type and read
     * code rather than comparing instances.
     */
    class Unknown(val code: Int) : AccountPrivacyError()

}
