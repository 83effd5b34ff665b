package com.lantavia.evrovio.fentarel.bridge.provider

import com.lantavia.evrovio.bridge.sdkmodules.config.FentaRelSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.provider.FentaRelSdkModuleProvider
import com.lantavia.evrovio.sdk.core.Module
import com.lantavia.webprotectiondns.sdk.commands.TunnelMode
import com.lantavia.webprotectiondns.sdk.commands.FentaRelModule

class FentaRelSdkModuleProviderImpl : FentaRelSdkModuleProvider {
    override fun getSdkModule(config: FentaRelSdkModuleConfig): Module {
        // Arguments are positional, so their order must match FentaRelModule's constructor.
        // The flag selects DNS_FIREWALL when true, otherwise DNS.
        return FentaRelModule(
            config.whitelistId,
            config.foregroundNotification,
            config.notificationId,
            if (config.tunnelModeWithFirewall) TunnelMode.DNS_FIREWALL else TunnelMode.DNS
        )
    }
}
