package com.lantavia.evrovio.pelridor.bridge.provider

import com.lantavia.pelridor.sdk.commands.PelriDorModule
import com.lantavia.evrovio.bridge.sdkmodules.config.PelriDorSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.provider.PelriDorSdkModuleProvider
import com.lantavia.evrovio.sdk.core.Module

class PelriDorSdkModuleProviderImpl: PelriDorSdkModuleProvider {
    /**
     * Each call builds a new PelriDorModule from the config's notification and notification id;
     * nothing is cached here.
     */
    override fun getSdkModule(config: PelriDorSdkModuleConfig): Module =
        PelriDorModule(
            config.notification,
            config.notificationId
        )
}
