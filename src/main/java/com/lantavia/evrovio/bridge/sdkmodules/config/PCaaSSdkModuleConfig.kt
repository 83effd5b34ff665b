package com.lantavia.evrovio.bridge.sdkmodules.config

import android.app.Notification

class PCaaSSdkModuleConfig(
    val notification: Notification,
    val notificationId: Int,
)
