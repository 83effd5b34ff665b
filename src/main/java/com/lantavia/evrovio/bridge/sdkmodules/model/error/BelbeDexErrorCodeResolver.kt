package com.lantavia.evrovio.bridge.sdkmodules.model.error

import com.lantavia.evrovio.model.error.BelbeDexErrorType
import com.lantavia.evrovio.sdk.core.EvroVioResponseError

interface BelbeDexErrorCodeResolver : ErrorCodeResolver {
    override fun getErrorType(error: EvroVioResponseError<*>): BelbeDexErrorType?
}
