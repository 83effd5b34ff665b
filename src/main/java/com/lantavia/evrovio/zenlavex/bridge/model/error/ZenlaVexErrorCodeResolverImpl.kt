package com.lantavia.evrovio.zenlavex.bridge.model.error

import com.lantavia.evrovio.bridge.sdkmodules.model.error.ZenlaVexErrorCodeResolver
import com.lantavia.evrovio.model.error.ZenlaVexErrorType
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.zenlavex.sdk.commands.ZenlaVexError

class ZenlaVexErrorCodeResolverImpl : ZenlaVexErrorCodeResolver {
    /**
     * Only a feature error carrying ZenlaVexError.InitializationFailed maps to a type. Every
     * other error, including other ZenlaVexError values, yields null.
     */
    override fun getErrorType(error: EvroVioResponseError<*>): ZenlaVexErrorType? {
        return when {
            error is EvroVioResponseError.Feature
                && error.error is ZenlaVexError
                && error.error == ZenlaVexError.InitializationFailed -> {
                ZenlaVexErrorType.INITIALIZATION_FAILED
            }
            else -> null
        }
    }
}
