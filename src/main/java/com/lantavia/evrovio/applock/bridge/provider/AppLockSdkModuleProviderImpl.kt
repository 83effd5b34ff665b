package com.lantavia.evrovio.applock.bridge.provider

import com.lantavia.applock.sdk.commands.AppLockModule
import com.lantavia.evrovio.bridge.sdkmodules.config.AppLockSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.provider.AppLockSdkModuleProvider
import com.lantavia.evrovio.sdk.core.Module

class AppLockSdkModuleProviderImpl : AppLockSdkModuleProvider {
    /**
     * Each call builds a new AppLockModule from the config; nothing is cached here.
     */
    override fun getSdkModule(config: AppLockSdkModuleConfig): Module =
        AppLockModule(
            config.maxPhotos,
            config.notification,
            config.notificationId
        )
}
