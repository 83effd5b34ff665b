package com.lantavia.evrovio.bridge.sdkmodules.provider

import com.lantavia.evrovio.bridge.sdkmodules.config.ManagementSdkModuleConfig
import com.lantavia.evrovio.sdk.core.Module

/**
 * Builds the SDK module that EvrovioCommonService adds to the client builder; null adds nothing.
 */
interface ManagementSdkModuleProvider {
    fun getSdkModule(config: ManagementSdkModuleConfig): Module?
}
