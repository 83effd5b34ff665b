/*
 * Builds the anti-theft SDK Module from an AntiTheftSdkModuleConfig by passing each of its four
 * values straight into a new AntitheftModule.
 */
package com.lantavia.evrovio.antitheft.bridge.provider

import com.lantavia.antitheft.sdk.commands.AntitheftModule
import com.lantavia.evrovio.bridge.sdkmodules.config.AntiTheftSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.provider.AntiTheftSdkModuleProvider
import com.lantavia.evrovio.sdk.core.Module

internal class AntiTheftSdkModuleProviderImpl : AntiTheftSdkModuleProvider {
    /**
     * The arguments are positional, so their order must match the AntitheftModule constructor's
     * parameter order.
     */
    override fun getSdkModule(config: AntiTheftSdkModuleConfig): Module =
        AntitheftModule(
            config.maxPhotos,
            config.sound,
            config.foregroundNotification,
            config.notificationId
        )
}
