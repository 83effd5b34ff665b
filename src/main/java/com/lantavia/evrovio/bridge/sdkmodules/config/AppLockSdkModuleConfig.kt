package com.lantavia.evrovio.bridge.sdkmodules.config

import android.app.Notification

class AppLockSdkModuleConfig(
    val maxPhotos: Int,
    val notification: Notification,
    val notificationId: Int,
)
