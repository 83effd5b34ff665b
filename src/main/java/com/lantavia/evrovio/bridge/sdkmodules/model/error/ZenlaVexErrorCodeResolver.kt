package com.lantavia.evrovio.bridge.sdkmodules.model.error

import com.lantavia.evrovio.model.error.ZenlaVexErrorType
import com.lantavia.evrovio.sdk.core.EvroVioResponseError

interface ZenlaVexErrorCodeResolver : ErrorCodeResolver {
    override fun getErrorType(error: EvroVioResponseError<*>): ZenlaVexErrorType?
}
