/*
 * Receives push-related broadcasts, including those fired by the push alarm worker, and forwards
 * each one either to ConnectPushManager or to a token check. Send and unregister rebuild the
 * destination JSON from its string extra and fall back to null if parsing fails. They act only
 * when every required extra is present, while registration needs only the sender. The token check
 * fetches the current FCM token asynchronously and hands it to PushService, which compares it with
 * the stored one.
 */
package com.bd.android.connect.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.bd.android.shared.BDUtils
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

import push.ConnectPushManager

/**
 * A [BroadcastReceiver] for handling push registration actions.
 */
class PushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        if (intent == null) return
        // A broadcast without an action is dropped here, and unknown actions are dropped too,
        // since the when below has no else branch.
        val intentAction: String = intent.action ?: return
        BDUtils.logDebugDebug(TAG, "connect.push.PushReceiver onReceive action: $intentAction")
        val sender: String? = intent.getStringExtra("INTENT_EXTRAS_SENDER")
        when (intentAction) {
            "com.lantavia.fcm.intent.SEND" -> {
                val registrationToken: String? = intent.getStringExtra("google_token")
                val topic: String? = intent.getStringExtra("push_topic")
                val appId: String? = intent.getStringExtra("app_id")
                val destinationJsonString: String? = intent.getStringExtra("connect_destination")
                var destinationJson: JSONObject? = null
                if (destinationJsonString != null) {
                    // A malformed destination string is swallowed, so the send still goes ahead
                    // with a null destination instead of being abandoned.
                    try {
                        destinationJson = JSONObject(destinationJsonString)
                    } catch (ignored: JSONException) {
                    }
                }

                // The worker adds google_token only when it has one, so a send built without a
                // token is skipped here without any log.
                if (sender != null && registrationToken != null && topic != null && appId != null) {
                    ConnectPushManager.getInstance().sendToken(sender, registrationToken, appId, topic, destinationJson, null)
                }
            }
            "com.lantavia.fcm.intent.REGISTRATION" -> {
                if (sender != null) {
                    ConnectPushManager.getInstance().register(sender, null, null)
                }
            }
            "com.lantavia.push.intent.CHECK_FOR_NEW_TOKEN" -> {
                detectFcmChanges(context)
            }
            "com.lantavia.push.intent.UNREGISTER" -> {
                val appId: String? = intent.getStringExtra("app_id")
                val pushTopic: String? = intent.getStringExtra("push_topic")
                val destinationJsonString: String? = intent.getStringExtra("connect_destination")
                var destinationJson: JSONObject? = null
                if (destinationJsonString != null) {
                    try {
                        destinationJson = JSONObject(destinationJsonString)
                    } catch (ignored: JSONException) {
                    }
                }

                // Unlike send, unregister needs no token: sender, topic and appId are enough.
                if (sender != null && pushTopic != null && appId != null) {
                    ConnectPushManager.getInstance().unregister(sender, appId, pushTopic, destinationJson, null)
                }
            }
        }
    }

    companion object {
        private val TAG = PushReceiver::class.java.simpleName

        fun detectFcmChanges(context: Context) {
            // The coroutine only starts the Firebase Task. The completion listener is invoked by
            // that Task when the token arrives, not inside this coroutine.
            CoroutineScope(Dispatchers.IO).launch {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        BDUtils.logDebugDebug(TAG, "Successfully obtained FCM token after init! Will check if another register is required!")
                        val token = task.result
                        PushService.handleRefreshedToken(token, context)
                    } else {
                        // just log here. task.exception contains the error
                        BDUtils.logDebugDebug(TAG, "Error obtaining FCM token after init!")
                    }
                }
            }
        }
    }
}
