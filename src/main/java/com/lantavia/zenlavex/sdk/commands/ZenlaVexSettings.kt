package com.lantavia.zenlavex.sdk.commands

import android.app.Notification

object ZenlaVexSettings {
    /**
     * Reading this before ZenlaVexModule.init() throws UninitializedPropertyAccessException.
     */
    lateinit var notification: Notification
    /**
     * -1 means unset.
     */
    var notificationId: Int = -1
}
