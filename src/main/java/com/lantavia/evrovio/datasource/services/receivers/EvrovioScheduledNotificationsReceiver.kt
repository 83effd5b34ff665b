/*
 * Forwards scheduled engagement notifications to a ScheduledNotificationHandler. register
 * subscribes this receiver on the LocalBroadcastManager bus for the action that
 * AlarmManagerGlobalReceiver rebroadcasts after storing the payload. onReceive hands that intent's
 * extras to the handler, and unregister clears both the handler and the subscription. A registered
 * flag keeps register from subscribing twice.
 */
package com.lantavia.evrovio.datasource.services.receivers

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.notification.ScheduledNotificationHandler
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

class EvrovioScheduledNotificationsReceiver: BroadcastReceiver() {
    private var registered: Boolean = false

    private var receiverListener: ScheduledNotificationHandler? = null

    @SuppressLint("WrongConstant")
    fun register(applicationContext: Context, eppasScheduledNotificationsReceiverListener: ScheduledNotificationHandler?) {
        if (!registered) {
            // The handler is set only on the first register. Later calls made while still
            // registered keep the old handler.
            receiverListener = eppasScheduledNotificationsReceiverListener
            //register receiver for scheduled notification intent
            val scheduledAlarmIntentFilter = IntentFilter(
                SCHEDULED_ALARM_INTENT_ACTION
            )
            LocalBroadcastManager.getInstance(applicationContext)
                .registerReceiver(
                    this,
                    scheduledAlarmIntentFilter
                )
            DebugLogger.d(
                PLUGIN_TAG,
                "Registered engagement scheduled notifications broadcast receiver"
            )
            registered = true
        }
    }

    fun unregister(applicationContext: Context) {
        receiverListener = null
        registered = false
        LocalBroadcastManager.getInstance(applicationContext)
            .unregisterReceiver(this)
        DebugLogger.d(PLUGIN_TAG, "Unregistered engagement scheduled notifications broadcast receiver")
    }

    fun isRegistered(): Boolean {
        return registered
    }

    /**
     * intent.extras may be null and is passed through as it is. With no handler, the notification
     * is dropped.
     */
    override fun onReceive(context: Context, intent: Intent) {
        DebugLogger.i(PLUGIN_TAG, "EngagementScheduledNotificationsReceiver onReceive: received scheduled notification")
        when (intent.action) {
            SCHEDULED_ALARM_INTENT_ACTION -> {
                receiverListener?.handleScheduledNotification(intent.extras)
            }
        }
    }

    companion object {
        /**
         * This must stay equal to the action matched in AlarmManagerGlobalReceiver, or forwarded
         * alarms never reach this receiver.
         */
        private const val SCHEDULED_ALARM_INTENT_ACTION =
            "ENGAGEMENT_SCHEDULED_NOTIFICATIONS_INTENT_ACTION"
    }
}
