/*
 * Receives the scheduled-notification broadcast, stores the string under
 * engagementNotificationDataKey in a SettingsStore backed by encrypted preferences, then
 * rebroadcasts the same intent in-process so that a registered
 * EvrovioScheduledNotificationsReceiver can hand its extras to a handler.
 */
package com.lantavia.evrovio.datasource.services.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.settings.SettingsStore
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.EncryptedSharedPreferencesHelper
import com.lantavia.evrovio.util.PLUGIN_TAG

class AlarmManagerGlobalReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        DebugLogger.i(PLUGIN_TAG, "AlarmManagerGlobalReceiver onReceive: received scheduled notification")
        // Any other action is ignored, so nothing is stored and nothing is forwarded.
        when (intent.action) {
            "ENGAGEMENT_SCHEDULED_NOTIFICATIONS_INTENT_ACTION" -> {
                intent.extras?.let {
                    val engagementNotificationData = it.getString(
                        "engagementNotificationDataKey"
                    )
                    // A missing extras bundle or a missing key skips only the storing step. A new
                    // SettingsStore is built on each receive.
                    engagementNotificationData?.let {
                        val appSettings = SettingsStore(EncryptedSharedPreferencesHelper(context))
                        appSettings.addScheduledNotification(engagementNotificationData)
                    }
                }
                // The same intent is forwarded on the local bus whether or not anything was saved.
                // EvrovioScheduledNotificationsReceiver listens for this action.
                val broadcastManager = LocalBroadcastManager.getInstance(context)
                broadcastManager.sendBroadcast(intent)
            }
        }
    }
}
