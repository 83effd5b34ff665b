package com.lantavia.applock.sdk.commands

import android.app.Notification

import app.diagnostics.SdkLogger

import com.lantavia.evrovio.sdk.core.Module

/**
 * This Module represents SDKs way to start tracking the requests on AppLock.
 *
 * Each app that wants to trigger AppLock functions should ALWAYS use the
 * appLockModule variable.
 *
 *
 * @constructor Creates and AppLock Module object
 *
 * @param maxPhotos The maximum number of photos for Snap Photo
 * @param notification The Android Notification object that will be shown to the
 * user when AppLock is running
 * @param notifId The unique id of the notification
 *
 * @see [Module]
 */
class AppLockModule constructor(
    val maxPhotos: Int = 3,
    val notification: Notification? = null,
    val notifId: Int = 9999
) : Module {
    /**
     * Registers this module and initializes AppLock.
     */
    override fun init() {
        SdkLogger.debugWithTag("AppLockModule", "Module is initialized")
        // Set before initAppLock runs, so appLockModule is already non-null during it; calling
        // init again replaces the stored module.
        _appLockModule = this

        CommandsHandlerImpl.initAppLock()
    }
}
