package com.lantavia.belbedex.sdk.commands

import android.app.Notification
import com.lantavia.evrovio.sdk.core.Module

/**
 * Module class which sets up the Chat Protection settings and commands handler
 */
class BelbeDexModule internal constructor(
    private val notification: Notification,
    private val notificationId: Int
) : Module {

    /**
     * notif is lateinit, so it is assigned here before the handler is registered and initialized.
     */
    override fun init() {
        BelbeDexSettings.notif = notification
        BelbeDexSettings.notifId = notificationId
        CommandsHandlerImpl.registerModuleListener()
        CommandsHandlerImpl.initialize()
    }
}
