/*
 * Delivers push payloads from the in-process LocalBroadcastManager bus to a
 * PushNotificationHandler. register builds the intent filter from a PushReceiverConfig and
 * subscribes once. unregister drops the handler and the subscription. onReceive passes the extras
 * of matching intents to the handler. The registered flag makes register a no-op until unregister
 * is called, so applying a new config requires calling unregister first.
 */
package com.lantavia.evrovio.datasource.services.receivers

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.notification.PushNotificationHandler
import com.lantavia.evrovio.model.push.receiver.PushReceiverConfig
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

class EvrovioPushNotificationsReceiver : BroadcastReceiver() {

    companion object {
        /**
         * The filter of the latest registration. register builds it afresh from its config, so
         * schemes and authorities of an earlier config do not stay on it.
         */
        var pushIntentFilter = IntentFilter("com.lantavia.fcm.intent.RECEIVE")
            /**
             * The filter lives in the companion, so all instances share and overwrite the same
             * value, and only register can change it.
             */
            private set
    }

    private var registered: Boolean = false

    private var receiverListener: PushNotificationHandler? = null

    @SuppressLint("WrongConstant")
    fun register(applicationContext: Context, pushReceiverConfig: PushReceiverConfig, receiverListener: PushNotificationHandler?) {
        if (!registered) {
            this.receiverListener = receiverListener
            //register receiver for push intent
            pushIntentFilter = IntentFilter("com.lantavia.fcm.intent.RECEIVE")
            // Once a data scheme is added, the filter matches only intents whose data URI has this
            // scheme. Once authorities are added, the URI must also match one of these host and
            // port pairs.
            pushIntentFilter.addDataScheme(pushReceiverConfig.intentFilterDataSchema)
            pushReceiverConfig.intentFilterDataAuthorities.forEach {
                // Entries with a null or empty host are skipped rather than added as authorities.
                if (!it.host.isNullOrEmpty()) {
                    pushIntentFilter.addDataAuthority(it.host, it.port)
                }
            }
            LocalBroadcastManager.getInstance(applicationContext)
                .registerReceiver(this, pushIntentFilter)
            DebugLogger.d(PLUGIN_TAG, "Registered push notifications broadcast receiver with config: $pushReceiverConfig")
            registered = true
        }
    }

    fun unregister(applicationContext: Context) {
        // The listener is cleared and registered is reset, so a later register can take a new
        // handler and config.
        receiverListener = null
        LocalBroadcastManager.getInstance(applicationContext)
            .unregisterReceiver(this)
        registered = false
        DebugLogger.d(PLUGIN_TAG, "Unregistered push notifications broadcast receiver")
    }

    fun isRegistered(): Boolean {
        return registered
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        DebugLogger.i(
            PLUGIN_TAG,
            "onReceive - intent action received - action: ${intent?.action}: extra:${intent?.extras}"
        )
        // Intents with no context, no action or no extras are dropped. Matching extras go to the
        // handler, or nowhere if the handler is null.
        if (context != null && intent != null && !intent.action.isNullOrEmpty() && intent.extras != null) {
            if (intent.action == "com.lantavia.fcm.intent.RECEIVE") {
                DebugLogger.i(
                    PLUGIN_TAG,
                    "onReceive - Push Notification action received"
                )
                val extras = intent.extras
                if (extras != null) {
                    DebugLogger.i(
                        PLUGIN_TAG,
                        "onReceive - Push Notification payload: $extras"
                    )
                    receiverListener?.handlePushNotification(extras)
                }
            }
        }
    }
}
