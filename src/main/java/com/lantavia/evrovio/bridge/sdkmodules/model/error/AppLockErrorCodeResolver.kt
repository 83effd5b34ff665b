package com.lantavia.evrovio.bridge.sdkmodules.model.error

import com.lantavia.evrovio.model.error.AppLockErrorType
import com.lantavia.evrovio.sdk.core.EvroVioResponseError

interface AppLockErrorCodeResolver : ErrorCodeResolver {
    override fun getErrorType(error: EvroVioResponseError<*>): AppLockErrorType?
}
