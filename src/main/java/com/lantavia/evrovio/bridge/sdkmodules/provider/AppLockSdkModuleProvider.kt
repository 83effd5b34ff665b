package com.lantavia.evrovio.bridge.sdkmodules.provider

import com.lantavia.evrovio.bridge.sdkmodules.config.AppLockSdkModuleConfig
import com.lantavia.evrovio.sdk.core.Module

/**
 * Builds the SDK module that EvrovioCommonService adds to the client builder; null adds nothing.
 */
interface AppLockSdkModuleProvider {
    fun getSdkModule(config: AppLockSdkModuleConfig): Module?
}
