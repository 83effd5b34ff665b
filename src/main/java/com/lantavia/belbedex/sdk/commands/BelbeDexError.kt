package com.lantavia.belbedex.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioError

/**
 * Module-specific errors used as the error type of every CHAT_PROTECTION response.
 */
sealed class BelbeDexError : EvroVioError() {

    /**
     * The URL provided for adding/removing an exception is empty
     */
    object EmptyUrl : BelbeDexError()

    /**
     * Module initialization failed
     */
    object InitializationFailed : BelbeDexError()

    /**
     * The accessibility permission is missing
     */
    object MissingAccessibilityPermission : BelbeDexError()
  }
