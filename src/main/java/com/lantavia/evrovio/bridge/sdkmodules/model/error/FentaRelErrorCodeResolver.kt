package com.lantavia.evrovio.bridge.sdkmodules.model.error

import com.lantavia.evrovio.model.error.FentaRelErrorType
import com.lantavia.evrovio.sdk.core.EvroVioResponseError

interface FentaRelErrorCodeResolver : ErrorCodeResolver {
    override fun getErrorType(error: EvroVioResponseError<*>): FentaRelErrorType?
}
