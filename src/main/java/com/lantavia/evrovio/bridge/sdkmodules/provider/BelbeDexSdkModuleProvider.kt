package com.lantavia.evrovio.bridge.sdkmodules.provider

import com.lantavia.evrovio.bridge.sdkmodules.config.BelbeDexSdkModuleConfig
import com.lantavia.evrovio.sdk.core.Module

/**
 * Builds the SDK module that EvrovioCommonService adds to the client builder; null adds nothing.
 */
interface BelbeDexSdkModuleProvider {
    fun getSdkModule(config: BelbeDexSdkModuleConfig): Module?
}
