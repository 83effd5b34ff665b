package com.lantavia.evrovio.bridge.sdkmodules.model.error

import com.lantavia.evrovio.sdk.core.EvroVioResponseError

/**
 * Maps a feature error of one module to that module's error type (an ErrorCode), or null when the
 * error is not one the module knows.
 */
interface ErrorCodeResolver {
    fun getErrorType(error: EvroVioResponseError<*>): Any?
}
