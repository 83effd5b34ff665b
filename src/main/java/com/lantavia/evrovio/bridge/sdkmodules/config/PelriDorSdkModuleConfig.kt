package com.lantavia.evrovio.bridge.sdkmodules.config

import android.app.Notification

class PelriDorSdkModuleConfig(
    val notification: Notification,
    val notificationId: Int,
)
