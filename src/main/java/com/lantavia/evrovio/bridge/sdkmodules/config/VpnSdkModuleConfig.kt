package com.lantavia.evrovio.bridge.sdkmodules.config

import android.app.Notification

/**
 * Each handler is the notification and its id shown by the VPN module; whiteoutPermissionNotification
 * is shown when the VPN permission is revoked.
 */
class VpnSdkModuleConfig(
    val notificationHandler20: Pair<Notification, Int>,
    val notificationHandler21: Pair<Notification, Int>,
    val notificationHandler22: Pair<Notification, Int>,
    val whiteoutPermissionNotification: Pair<Notification, Int>,
    val connectFailedThreshold: Int,
)
