package com.lantavia.evrovio.belbedex.bridge.model.error

import com.lantavia.belbedex.sdk.commands.BelbeDexError
import com.lantavia.evrovio.bridge.sdkmodules.model.error.BelbeDexErrorCodeResolver
import com.lantavia.evrovio.model.error.BelbeDexErrorType
import com.lantavia.evrovio.sdk.core.EvroVioResponseError

/**
 *  The class used to map between chat protection BelbeDexError and BelbeDexErrorType
 */
internal class BelbeDexErrorCodeResolverImpl: BelbeDexErrorCodeResolver {
    @Suppress("USELESS_CAST")
    override fun getErrorType(error: EvroVioResponseError<*>): BelbeDexErrorType? {
        // Only a Feature error carrying a BelbeDexError maps to a type. Any other response
        // error, and any BelbeDexError not listed below, resolves to null.
        return when(error) {
            is EvroVioResponseError.Feature -> {
                error.error.let {
                    when(it) {
                        is BelbeDexError -> when(it) {
                            BelbeDexError.InitializationFailed -> BelbeDexErrorType.INITIALIZATION_FAILED
                            BelbeDexError.EmptyUrl -> BelbeDexErrorType.CHAT_EMPTY_URL
                            BelbeDexError.MissingAccessibilityPermission -> BelbeDexErrorType.CHAT_MISSING_ACCESSIBILITY_PERMISSION
                            else -> null
                        }
                        else -> null
                    }
                }
            }
            else -> null
        }
    }
}
