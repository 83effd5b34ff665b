/*
 * Turns an SDK response error into the string code reported to callers. Each branch picks an
 * ErrorCode value, and the single errorCode read at the end converts it, so every path, including
 * the fallbacks, yields a string.
 */
package com.lantavia.evrovio.model.error.mapper

import com.lantavia.evrovio.bridge.sdkmodules.model.error.ErrorCodeResolver
import com.lantavia.evrovio.model.error.EvrovioCommonErrorType
import com.lantavia.evrovio.model.error.mapErrorCode
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.ServerError

/**
 * Feature errors go through errorCodeResolver. A null resolver, or a result that is not an
 * ErrorCode, falls back to UNKNOWN_ERROR, as do response error kinds not listed here. For example,
 * a Server error carrying NoInternet returns NO_INTERNET's code.
 */
fun <T : EvroVioError> EvroVioResponseError<T>.getCode(errorCodeResolver: ErrorCodeResolver?): String =
    when (this) {
        is EvroVioResponseError.NotLoggedIn -> EvrovioCommonErrorType.NOT_LOGGED_IN
        is EvroVioResponseError.Http -> EvrovioCommonErrorType.HTTP
        is EvroVioResponseError.InvalidConfiguration -> this.mapErrorCode()
        is EvroVioResponseError.Server ->
            when (this.error) {
                is ServerError.NoSubscription -> EvrovioCommonErrorType.NO_SUBSCRIPTION
                is ServerError.WrongCredentials -> EvrovioCommonErrorType.WRONG_CREDENTIALS
                is ServerError.Other -> EvrovioCommonErrorType.SERVER_ERROR
                is ServerError.NoAvailableSlots -> EvrovioCommonErrorType.NO_AVAILABLE_SLOTS
                is ServerError.NoInternet -> EvrovioCommonErrorType.NO_INTERNET
                is ServerError.MissingGroups -> EvrovioCommonErrorType.MISSING_GROUPS
                is ServerError.DuplicatedSubscriptionCheck -> EvrovioCommonErrorType.DUPLICATED_SUBSCRIPTION_CHECK
            }
        is EvroVioResponseError.Feature ->
            (errorCodeResolver?.getErrorType(this) as? ErrorCode) ?: EvrovioCommonErrorType.UNKNOWN_ERROR
        else -> EvrovioCommonErrorType.UNKNOWN_ERROR
    }.errorCode
