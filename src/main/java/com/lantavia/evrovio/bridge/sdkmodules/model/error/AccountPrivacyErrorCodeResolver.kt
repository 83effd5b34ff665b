package com.lantavia.evrovio.bridge.sdkmodules.model.error

import com.lantavia.evrovio.model.error.AccountPrivacyErrorType
import com.lantavia.evrovio.sdk.core.EvroVioResponseError

interface AccountPrivacyErrorCodeResolver : ErrorCodeResolver {
    override fun getErrorType(error: EvroVioResponseError<*>): AccountPrivacyErrorType?
}
