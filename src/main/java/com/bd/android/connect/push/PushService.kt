/*
 * Receives Firebase data messages and token refreshes. handleRefreshedToken compares a new token
 * with the stored global one. If they differ, it marks every stored registration not_set, saves
 * the token, and asks ConnectPushManager, if initialized, to refresh registrations. Incoming data
 * messages are recorded in the debug history and then routed by payload shape: a content field is
 * parsed as JSON, broadcast and emitted on the data channel, while an alert plus message pair is
 * treated as a CometChat push.
 */
package com.bd.android.connect.push

import android.content.Context

import com.bd.android.shared.BDUtils
import com.bd.android.shared.logging.FileLogging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

import push.ConnectPushManager
import push.PushBroadcaster
import push.PushDataChannel

internal class PushService : FirebaseMessagingService() {
    companion object {
        /**
         * Returns null rather than touching an uninitialized manager, so a token refresh that
         * arrives before setup only updates storage.
         */
        private fun getConnectInstance(): ConnectPushManager? {
            return if (ConnectPushManager.isInitialized()) {
                ConnectPushManager.getInstance()
            } else {
                null
            }
        }

        internal fun handleRefreshedToken(newToken: String, context: Context) {
            val logTag = FcmRegistrar.logTag
            BDUtils.logDebugInfo(logTag, "==== START Refreshed FCM token ====")
            val pushStorage = PushStorage.getInstance(context)
            val oldToken = pushStorage.getGlobalToken()
            BDUtils.logDebugDebug(logTag, "Old token: ->" + oldToken + "<-")
            BDUtils.logDebugDebug(logTag, "New token: ->" + newToken + "<-")
            if (newToken != oldToken) {
                BDUtils.logDebugDebug(logTag, "The new FCM token is different from the old one. Updating it...")

                // set all registrations as not_set
                pushStorage.setStatusForAll("not_set")

                // save new global token
                pushStorage.setGlobalToken(newToken)

                // Both storage writes happen first, so the refresh runs against the new global
                // token with no registration left in its old status. Without an initialized
                // manager, only storage changes.
                val connectPushManager = getConnectInstance()
                connectPushManager?.refreshRegistrations()
            } else {
                BDUtils.logDebugDebug(logTag, "The new FCM token is the same as the old one. Nothing to do here!")
            }
            BDUtils.logDebugInfo(logTag, "==== END Refreshed FCM token ====")
        }

    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        // Messages whose data map is empty are ignored here.
        if (data.isNotEmpty()) {
            val logTag = FcmRegistrar.logTag
            BDUtils.logDebugDebug(logTag, "Message data payload: $data")

            val debugHistory = ConnectPushManager.getDebugHistory()
            debugHistory?.onPushReceived(data.toString(), this)

            // content takes precedence: a message that has content is never checked for the alert
            // and message pair.
            if (data.containsKey("content")) {
                try {
                    val contentPayload = data["content"]
                    BDUtils.logDebugDebug(logTag, "Connect push - content = $contentPayload")
                    if (contentPayload != null) {
                        val contentJson = JSONObject(contentPayload)
                        contentJson.optJSONObject("app_fields")?.let { appFields ->
                            appFields.optString("event")?.let { event ->
                                FileLogging.logToFile("Received push: $event")
                            }
                        }

                        PushBroadcaster.broadcastPush(this, contentJson)

                        // PushBroadcaster is called directly on this thread, while the emission
                        // runs in a new IO coroutine that can finish after onMessageReceived
                        // returns.
                        CoroutineScope(Dispatchers.IO).launch {
                            PushDataChannel.emitData(contentJson)
                        }
                    }
                } catch (e: JSONException) {
                    BDUtils.logDebugDebug(logTag, "Error getting content payload")
                }
            } else if (data.containsKey("alert") && data.containsKey("message")) {
                try {
                    val contentPayload = data["message"]
                    BDUtils.logDebugDebug(logTag, "CometChat push - content = $contentPayload")
                    if (contentPayload != null) {
                        val contentJson = JSONObject(contentPayload)
                        PushBroadcaster.broadcastCometChatPush(this, contentJson)
                    }
                } catch (e: JSONException) {
                    BDUtils.logDebugDebug(logTag, "Error getting message payload")
                }
            }
        }
    }

    override fun onNewToken(token: String) {
        val appContext = applicationContext
        // Passes the application context, which handleRefreshedToken hands on to PushStorage.
        handleRefreshedToken(token, appContext)
    }
}
