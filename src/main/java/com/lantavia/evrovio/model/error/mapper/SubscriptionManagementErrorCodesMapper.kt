/*
 * Maps a numeric subscription-management result code to an EvrovioCommonErrorType code string.
 */
package com.lantavia.evrovio.model.error.mapper

import com.lantavia.evrovio.model.error.EvrovioCommonErrorType

/**
 * Any unlisted value, such as 0, returns UNKNOWN_ERROR's code. This function sits beside the
 * response-error getCode as an overload told apart by parameter type.
 */
fun getCode(resultCode: Int): String =
    when (resultCode) {
        2002 -> EvrovioCommonErrorType.NO_SUBSCRIPTION
        3000 -> EvrovioCommonErrorType.REDEEM_CODE_INVALID
        3001 -> EvrovioCommonErrorType.REDEEM_CODE_ALREADY_USED
        3002 -> EvrovioCommonErrorType.REDEEM_CODE_DO_NOT_MATCH
        3003 -> EvrovioCommonErrorType.REDEEM_CODE_EXISTING_BETTER
        3004 -> EvrovioCommonErrorType.REDEEM_CODE_WRONG_APP
        else -> EvrovioCommonErrorType.UNKNOWN_ERROR
    }.errorCode
