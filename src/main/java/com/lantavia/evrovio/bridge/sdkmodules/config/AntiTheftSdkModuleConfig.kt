package com.lantavia.evrovio.bridge.sdkmodules.config

import android.app.Notification

class AntiTheftSdkModuleConfig(
    val maxPhotos: Int,
    /** Alarm sound; null keeps the module's own. */
    val sound: String? = null,
    val foregroundNotification: Notification,
    val notificationId: Int,
)
