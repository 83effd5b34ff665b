/*
 * Maps an SDK response error to an AntiTheft error type. A Feature error becomes ANTI_THEFT_ERROR,
 * and every other error kind returns null, so callers can tell that the error is not an AntiTheft
 * one.
 */
package com.lantavia.evrovio.antitheft.bridge.model.error

import com.lantavia.evrovio.bridge.sdkmodules.model.error.AntiTheftErrorCodeResolver
import com.lantavia.evrovio.model.error.AntiTheftErrorType
import com.lantavia.evrovio.sdk.core.EvroVioResponseError

/**
 * Maps the received error to a particular AntiTheft error type.
 */
class AntiTheftErrorCodeResolverImpl : AntiTheftErrorCodeResolver {
    override fun getErrorType(error: EvroVioResponseError<*>): AntiTheftErrorType? {
        return when (error) {
            is EvroVioResponseError.Feature -> AntiTheftErrorType.ANTI_THEFT_ERROR

            else -> null
        }
    }
}
