package com.lantavia.evrovio.bridge.sdkmodules.model.error

import com.lantavia.evrovio.model.error.AntiTheftErrorType
import com.lantavia.evrovio.sdk.core.EvroVioResponseError

interface AntiTheftErrorCodeResolver : ErrorCodeResolver {
    override fun getErrorType(error: EvroVioResponseError<*>): AntiTheftErrorType?
}
