package com.lantavia.zenlavex.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioError

/** Error returned by ZenlaVex commands. */
sealed class ZenlaVexError : EvroVioError() {
    /** Module initialization failed. */
    object InitializationFailed : ZenlaVexError()
}
