package com.lantavia.evrovio.bridge.sdkmodules.config

import android.app.Notification

/**
 * @property whitelistId products whose whitelist is migrated
 * @property tunnelModeWithFirewall selects the DNS + firewall tunnel instead of DNS only
 */
class FentaRelSdkModuleConfig(
    val whitelistId: String?,
    val foregroundNotification: Notification,
    val notificationId: Int,
    val tunnelModeWithFirewall: Boolean,
)
