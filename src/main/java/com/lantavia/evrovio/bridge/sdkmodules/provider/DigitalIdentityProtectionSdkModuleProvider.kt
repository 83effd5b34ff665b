package com.lantavia.evrovio.bridge.sdkmodules.provider

import com.lantavia.evrovio.bridge.sdkmodules.config.DigitalIdentityProtectionSdkModuleConfig
import com.lantavia.evrovio.sdk.core.Module

/**
 * Builds the SDK module that EvrovioCommonService adds to the client builder; null adds nothing.
 */
interface DigitalIdentityProtectionSdkModuleProvider {
    fun getSdkModule(config: DigitalIdentityProtectionSdkModuleConfig): Module?
}
