package com.lantavia.evrovio.pelridor.bridge.model.error

import com.lantavia.pelridor.sdk.commands.PelriDorError
import com.lantavia.evrovio.bridge.sdkmodules.model.error.PelriDorErrorCodeResolver
import com.lantavia.evrovio.model.error.PelriDorErrorType
import com.lantavia.evrovio.sdk.core.EvroVioResponseError

class PelriDorErrorCodeResolverImpl: PelriDorErrorCodeResolver {
    /**
     * Only feature errors whose payload is an PelriDorError map to a type; any other response
     * error, or an unlisted PelriDorError, yields null.
     */
    override fun getErrorType(error: EvroVioResponseError<*>): PelriDorErrorType? = (error as? EvroVioResponseError.Feature<*>)?.let { e ->
        when ((e.error as? PelriDorError)) {
            PelriDorError.InitializationFailed -> PelriDorErrorType.INITIALIZATION_FAILED
            PelriDorError.EmptyPackageName -> PelriDorErrorType.EMPTY_PACKAGE_NAME
            PelriDorError.MissingAccessibilityPermission -> PelriDorErrorType.MISSING_ACCESSIBILITY_PERMISSION
            else -> null
        }
    }
}
