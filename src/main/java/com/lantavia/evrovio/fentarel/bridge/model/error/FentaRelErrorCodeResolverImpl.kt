/*
 * Translates an SDK response error into the bridge's FentaRelErrorType by inspecting the FentaRel
 * payload of a Feature error; the resolver holds no state, so each call is independent of the
 * others.
 */
package com.lantavia.evrovio.fentarel.bridge.model.error

import com.lantavia.evrovio.bridge.sdkmodules.model.error.FentaRelErrorCodeResolver
import com.lantavia.evrovio.model.error.FentaRelErrorType
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.webprotectiondns.sdk.commands.FentaRelError

class FentaRelErrorCodeResolverImpl : FentaRelErrorCodeResolver {

    /**
     * Returns null unless the error is a Feature error carrying a FentaRelError, and also for
     * variants not listed below.
     */
    override fun getErrorType(error: EvroVioResponseError<*>): FentaRelErrorType? {
        if (error is EvroVioResponseError.Feature) {
            if (error.error is FentaRelError) {
                val fentaRelError = error.error as FentaRelError
                return when {
                    // AlreadyStarted and Unknown are matched by equality, while NoVpnPermission
                    // and AlreadyInstalled are matched by type, so any instance of those two
                    // subtypes maps the same way whatever it carries.
                    fentaRelError == FentaRelError.AlreadyStarted -> {
                        FentaRelErrorType.ALREADY_STARTED
                    }
                    fentaRelError is FentaRelError.NoVpnPermission -> {
                        FentaRelErrorType.NO_VPN_PERMISSION
                    }
                    fentaRelError is FentaRelError.AlreadyInstalled -> {
                        FentaRelErrorType.ALREADY_INSTALLED
                    }
                    fentaRelError == FentaRelError.Unknown -> {
                        FentaRelErrorType.UNKNOWN_ERROR
                    }
                    else -> {
                        null
                    }
                }
            }
        }
        return null
    }
}
