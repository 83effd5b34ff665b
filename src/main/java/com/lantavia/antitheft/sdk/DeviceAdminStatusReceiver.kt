package com.lantavia.antitheft.sdk

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import app.antitheft.AntitheftManager
import app.antitheft.InternalSettingsManager
import app.diagnostics.SdkLogger
import com.lantavia.antitheft.sdk.commands.StateChangeReason

/**
 * The anti-theft device admin (res/xml/antitheft_device_admin.xml). It reports the admin being
 * turned on or off to the state listeners and the cloud status, and hands failed and successful
 * device unlocks to the manager (the snap photo on failed unlocks).
 */
class DeviceAdminStatusReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        SdkLogger.debugWithTag(TAG, "Device admin enabled")
        InternalSettingsManager.notifyStateChanged(StateChangeReason.DEVICE_ADMIN_ENABLED)
        sendSettings()
    }

    override fun onDisabled(context: Context, intent: Intent) {
        SdkLogger.debugWithTag(TAG, "Device admin disabled")
        InternalSettingsManager.notifyStateChanged(StateChangeReason.DEVICE_ADMIN_DISABLED)
        sendSettings()
    }

    // The two-argument forms: the system's three-argument calls end in them, and they need no
    // user extra.
    @Deprecated("Deprecated in Java")
    override fun onPasswordFailed(context: Context, intent: Intent) {
        if (AntitheftManager.isInitialized()) {
            AntitheftManager.getInstance().onFailedUnlock()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onPasswordSucceeded(context: Context, intent: Intent) {
        if (AntitheftManager.isInitialized()) {
            AntitheftManager.getInstance().onUnlocked()
        }
    }

    private fun sendSettings() {
        if (AntitheftManager.isInitialized()) {
            AntitheftManager.getInstance().startAsyncSetup()
        }
    }

    private companion object {
        const val TAG = "DeviceAdminStatusReceiver"
    }
}
