/*
 * Module entry point that copies its constructor options into the shared AntitheftSettings object
 * and then registers the commands listener.
 */
package com.lantavia.antitheft.sdk.commands

import android.app.Notification

import com.lantavia.evrovio.sdk.core.Module

class AntitheftModule(
    private val maxPhotos: Int = 3,
    private val sound: String? = null,
    val foregroundNotification: Notification? = null,
    val notificationId: Int = 9999,
) : Module {
    /**
     * Settings are written before the listener registers, and a later init call overwrites earlier
     * values.
     */
    override fun init() {
        AntitheftSettings.maxPhotos = maxPhotos
        AntitheftSettings.sound = sound
        AntitheftSettings.foregroundNotification = foregroundNotification
        AntitheftSettings.notificationId = notificationId
        CommandsHandlerImpl.registerModulesListener()
    }
}
