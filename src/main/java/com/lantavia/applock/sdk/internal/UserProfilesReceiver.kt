package com.lantavia.applock.sdk.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import antitheft2.AppLockManager

/**
 * Registered by TrustedDeviceStore for the screen, user-present, time and user-switch broadcasts.
 * Each action is forwarded to the polling service, whose engine handles it (handleSystemEvent);
 * when locking is not active, updateServices stops the service instead.
 */
class UserProfilesReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action ?: return
        if (!AppLockManager.isInitialized()) {
            return
        }
        AppLockManager.getInstance().updateServices(action)
    }
}
