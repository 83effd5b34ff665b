/*
 * Converts a core SDK response error into the account-privacy error category, or returns null when
 * the error is not one it recognises. Only Feature errors whose payload is an AccountPrivacyError
 * are examined. Each known singleton case maps to exactly one enum value, and the Unknown subtype
 * maps to UNKNOWN_ERROR.
 */
package com.lantavia.evrovio.accountprivacy.bridge.model.error

import com.lantavia.accountprivacy.sdk.commands.AccountPrivacyError
import com.lantavia.evrovio.bridge.sdkmodules.model.error.AccountPrivacyErrorCodeResolver
import com.lantavia.evrovio.model.error.AccountPrivacyErrorType
import com.lantavia.evrovio.sdk.core.EvroVioResponseError

internal class AccountPrivacyErrorCodeResolverImpl: AccountPrivacyErrorCodeResolver {

    override fun getErrorType(error: EvroVioResponseError<*>): AccountPrivacyErrorType? {
        // Every variant other than Feature skips the checks and reaches the final null return.
        if(error is EvroVioResponseError.Feature) {
            val feature = error as EvroVioResponseError.Feature<*>
            if(feature.error is AccountPrivacyError) {
                // The singleton cases are matched by equality, but Unknown is matched with is, so
                // every instance of that type maps to UNKNOWN_ERROR. Names differ between the two
                // sides, for example LimitReached becomes VALIDATE_LIMIT_REACHED and
                // ForeverLimitReached becomes ADD_EMAILS_ALL_TIME_LIMIT_REACHED. Any other
                // AccountPrivacyError value goes to else and yields null.
                return when(feature.error as AccountPrivacyError) {
                    AccountPrivacyError.ResendLimitReached -> AccountPrivacyErrorType.RESEND_LIMIT_REACHED
                    AccountPrivacyError.LimitReached -> AccountPrivacyErrorType.VALIDATE_LIMIT_REACHED
                    AccountPrivacyError.EmailBanned -> AccountPrivacyErrorType.ADD_BANNED_EMAIL
                    AccountPrivacyError.ForeverLimitReached -> AccountPrivacyErrorType.ADD_EMAILS_ALL_TIME_LIMIT_REACHED
                    AccountPrivacyError.DuplicateEmail -> AccountPrivacyErrorType.DUPLICATE_EMAIL
                    AccountPrivacyError.InvalidPair -> AccountPrivacyErrorType.INVALID_PAIR
                    AccountPrivacyError.InvalidParameterEmail -> AccountPrivacyErrorType.INVALID_EMAIL
                    AccountPrivacyError.InvalidCode -> AccountPrivacyErrorType.INVALID_CODE
                    AccountPrivacyError.EmailNotFound -> AccountPrivacyErrorType.EMAIL_NOT_FOUND
                    is AccountPrivacyError.Unknown -> AccountPrivacyErrorType.UNKNOWN_ERROR
                    else -> null
                }
            }
        }
        // Reached for non-Feature errors and for Feature errors whose payload is not an
        // AccountPrivacyError.
        return null
    }
}
