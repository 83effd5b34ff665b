/*
 * Removes device admin when a broadcast with the disable-admin action arrives, but only while
 * verbose logging is on; every other intent is ignored.
 */
package com.lantavia.antitheft.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.bd.android.shared.BDUtils

import app.antitheft.InternalSettingsManager
import app.diagnostics.SdkLogger

internal class DisableDeviceAdminReceiver : BroadcastReceiver() {

    private val logTag = DisableDeviceAdminReceiver::class.java.simpleName
    private val disableAdminAction = "com.lantavia.antitheft.sdk.ACTION_DISABLE_DEVICE_ADMIN"

    override fun onReceive(context: Context?, intent: Intent?) {
        // Both the action match and the verbose-logging flag must hold, and a null intent or
        // action fails the first check.
        if (intent?.action != null && intent.action == disableAdminAction && BDUtils.isVerboseLoggingEnabled()) {
            InternalSettingsManager.disableDeviceAdmin()
            SdkLogger.infoWithTag(logTag, "Device admin removed!")
        }
    }
}
