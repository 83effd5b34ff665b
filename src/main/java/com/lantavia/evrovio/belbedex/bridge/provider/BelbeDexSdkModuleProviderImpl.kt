package com.lantavia.evrovio.belbedex.bridge.provider

import com.lantavia.belbedex.sdk.commands.BelbeDexModule
import com.lantavia.evrovio.bridge.sdkmodules.config.BelbeDexSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.provider.BelbeDexSdkModuleProvider
import com.lantavia.evrovio.sdk.core.Module

/**
 * Implementation of BelbeDexSdkModuleProvider
 */
internal class BelbeDexSdkModuleProviderImpl : BelbeDexSdkModuleProvider {
    /**
     * Constructs and returns a Module using the provided configuration.
     *
     * @param config BelbeDexSdkModuleConfig containing the chat protection features configuration
     * @return Module instance configured for chat protection
     */
    override fun getSdkModule(config: BelbeDexSdkModuleConfig): Module {
        // The notification and its id are passed from the config to the module unchanged. No other
        // config field is read here.
        return BelbeDexModule(
            notification = config.notification,
            notificationId = config.notificationId
        )
    }
}
