package com.lantavia.antitheft.sdk

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import antitheft.location.LocationUtils
import app.antitheft.AntiTheftSettings
import app.antitheft.AntitheftManager
import app.antitheft.LockManager
import app.antitheft.WipeManager
import app.diagnostics.SdkLogger
import app.events.EventDispatcher
import com.lantavia.antitheft.sdk.commands.ANTITHEFT
import commands.BdCommandHandler

/**
 * Runs the remote anti-theft commands that ATCommandsReceiver hands over (action
 * "antitheft.command.intent.action", the push extras under "command"): locate, lock and wipe,
 * each only while turned on, and the alarm message.
 */
class BDIntentService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        handleCommand(applicationContext, intent)
    }

    companion object {
        private const val TAG = "BDIntentService"
        private const val JOB_ID = 0x4154
        const val ACTION_COMMAND = "antitheft.command.intent.action"

        @JvmStatic
        fun enqueueWork(context: Context, intent: Intent) {
            JobIntentService.enqueueWork(context, BDIntentService::class.java, JOB_ID, intent)
        }

        /**
         * Runs one command. "device_lock" may carry a new "password" and "alarm" (start the
         * alarm sound with the lock); "device_message" carries the "message" to show and
         * "play_sound".
         */
        @JvmStatic
        fun handleCommand(context: Context, intent: Intent) {
            if (intent.action != ACTION_COMMAND) return
            val command = BdCommandHandler.fromBundle(intent.getBundleExtra("command")) ?: return
            if (!AntitheftManager.isInitialized()) {
                SdkLogger.debugWithTag(TAG, "Command ${command.name} dropped: anti-theft not initialized")
                return
            }
            val params = command.params
            SdkLogger.debugWithTag(TAG, "Received command ${command.name}")
            when (command.name) {
                "device_locate" -> if (AntiTheftSettings.isLocateEnabled()) {
                    LocationUtils.uploadCurrentLocation()
                }
                "device_lock" -> if (AntiTheftSettings.isLockEnabled()) {
                    val password = if (params.has("password")) params.optString("password") else null
                    val result = LockManager.getInstance(context).resetPassword(password, params.optBoolean("alarm", false))
                    SdkLogger.debugWithTag(TAG, "Lock result: $result")
                }
                "device_wipe" -> if (AntiTheftSettings.isWipeEnabled() && WipeManager.isWipeAllowed()) {
                    WipeManager.wipeDevice()
                }
                "device_message" -> {
                    val message = if (params.has("message")) params.optString("message") else null
                    EventDispatcher.dispatch(ANTITHEFT.EVT_ALARM_RECEIVED(params.optBoolean("play_sound", true), message))
                }
            }
        }
    }
}
