package com.lantavia.pelridor.sdk.commands

import android.app.Notification
import com.lantavia.evrovio.sdk.core.Module

class PelriDorModule(notification: Notification, notificationId: Int) : Module {
    private val notification: Notification = notification
    private val notificationId: Int = notificationId

    /**
     * Settings are filled first because PelriDorSettings.notif is lateinit and throws if read
     * before assignment.
     */
    override fun init() {
        PelriDorSettings.notif = notification
        PelriDorSettings.notifId = notificationId
        CommandsHandlerImpl.registerModuleListener()
        CommandsHandlerImpl.initialize()
    }
}
