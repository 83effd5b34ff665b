package com.lantavia.evrovio.bridge.sdkmodules.model.error

import com.lantavia.evrovio.model.error.PelriDorErrorType
import com.lantavia.evrovio.sdk.core.EvroVioResponseError

interface PelriDorErrorCodeResolver : ErrorCodeResolver {
    override fun getErrorType(error: EvroVioResponseError<*>): PelriDorErrorType?
}
