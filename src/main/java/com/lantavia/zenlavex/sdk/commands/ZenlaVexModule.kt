/*
 * Startup hook for the module: stores the notification and its id in ZenlaVexSettings, then
 * registers the listener and initializes the command handler.
 */
package com.lantavia.zenlavex.sdk.commands

import android.app.Notification
import com.lantavia.evrovio.sdk.core.Module

internal class ZenlaVexModule(private val notification: Notification, private val notifId: Int): Module {
    override fun init() {
        // Once this assignment runs, reading the lateinit notification is valid; any read before
        // init() throws.
        ZenlaVexSettings.notification = notification
        ZenlaVexSettings.notificationId = notifId
        CommandsHandlerImpl.registerModuleListener()
        CommandsHandlerImpl.initialize()
    }
}
