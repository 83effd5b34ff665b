package com.lantavia.evrovio.bridge.sdkmodules.config

import android.app.Notification

class ZenlaVexSdkModuleConfig(
    val notification: Notification,
    val notificationId: Int,
)
