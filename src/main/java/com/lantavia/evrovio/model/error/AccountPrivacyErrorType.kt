package com.lantavia.evrovio.model.error

import com.lantavia.evrovio.model.error.mapper.ErrorCode

enum class AccountPrivacyErrorType(val code: String) : ErrorCode {
    ADD_BANNED_EMAIL("addBannedEmail"),
    ADD_EMAILS_ALL_TIME_LIMIT_REACHED("addEmailsAllTimeLimitReached"),
    DUPLICATE_EMAIL("duplicateEmail"),
    EMAIL_NOT_FOUND("emailNotFound"),
    INVALID_CODE("invalidCode"),
    INVALID_EMAIL("invalidEmail"),
    INVALID_PAIR("invalidPair"),
    RESEND_LIMIT_REACHED("resendLimitReached"),
    VALIDATE_LIMIT_REACHED("validateLimitReached"),
    UNKNOWN_ERROR("unknownError");

    override val errorCode: String
        get() = code
}
