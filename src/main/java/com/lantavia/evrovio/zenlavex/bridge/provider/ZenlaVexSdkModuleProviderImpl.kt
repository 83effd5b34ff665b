package com.lantavia.evrovio.zenlavex.bridge.provider

import com.lantavia.evrovio.bridge.sdkmodules.config.ZenlaVexSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.provider.ZenlaVexSdkModuleProvider
import com.lantavia.evrovio.sdk.core.Module
import com.lantavia.zenlavex.sdk.commands.ZenlaVexModule

class ZenlaVexSdkModuleProviderImpl : ZenlaVexSdkModuleProvider {
    override fun getSdkModule(config: ZenlaVexSdkModuleConfig): Module {
        // A new ZenlaVexModule is built on every call from the config's notification and
        // notification id.
        return ZenlaVexModule(config.notification, config.notificationId)
    }
}
