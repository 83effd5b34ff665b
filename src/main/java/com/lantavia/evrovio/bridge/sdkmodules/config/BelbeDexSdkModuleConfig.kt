package com.lantavia.evrovio.bridge.sdkmodules.config

import android.app.Notification

class BelbeDexSdkModuleConfig(
    val notification: Notification,
    val notificationId: Int,
)
