package com.lantavia.evrovio.model.error

import com.lantavia.evrovio.model.error.mapper.ErrorCode
import com.lantavia.evrovio.sdk.core.EvroVioResponseError

/**
 * Error codes shared by every module: session, HTTP, server and licence (redeem code) errors.
 */
enum class EvrovioCommonErrorType(val code: String) : ErrorCode {
    NOT_LOGGED_IN("notLoggedIn"),
    HTTP("http"),
    INVALID_CONFIGURATION("invalidConfiguration"),
    NO_SUBSCRIPTION("noSubscription"),
    WRONG_CREDENTIALS("wrongCredentials"),
    SERVER_ERROR("serverError"),
    NO_AVAILABLE_SLOTS("noAvailableSlots"),
    NO_INTERNET("noInternet"),
    MISSING_GROUPS("missingGroups"),
    DUPLICATED_SUBSCRIPTION_CHECK("duplicatedSubscriptionCheck"),
    REDEEM_CODE_INVALID("redeemCodeInvalid"),
    REDEEM_CODE_ALREADY_USED("redeemCodeAlreadyUsed"),
    REDEEM_CODE_DO_NOT_MATCH("redeemCodeDoNotMatch"),
    REDEEM_CODE_EXISTING_BETTER("redeemCodeExistingBetter"),
    REDEEM_CODE_WRONG_APP("redeemCodeWrongApp"),
    UNKNOWN_ERROR("unknownError");

    override val errorCode: String
        get() = code
}

/**
 * Every invalid SDK configuration (context, builder, ids, url, feature configuration) is reported
 * to Dart under one code; the parameter itself is in the error message.
 */
fun EvroVioResponseError.InvalidConfiguration.mapErrorCode(): EvrovioCommonErrorType =
    EvrovioCommonErrorType.INVALID_CONFIGURATION
