/*
 * Delivers notification payloads from incoming intents to the Flutter side over a method channel,
 * holding them in OfflineNotificationStore until the Dart side signals readiness.
 * handleIncomingIntent sends a payload directly once readyToHandle is set, and otherwise queues a
 * store on the coroutine scope. When readyToHandleNotificationsPayloads arrives, handleMethodCall
 * sets the flag, reads any stored payloads and forwards them as one list, with the resolving flag
 * blocking overlapping reads. flushQueue cancels pending coroutines on that scope.
 */
package notifications

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import app.notifications.storage.OfflineNotificationStore
import app.util4.AppLog
import app.util4.CoroutineScopeHolder
import handler.ActivityResultListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class NotificationsHandler(private val context: Context) : ActivityResultListener {
    companion object {
        private val TAG = NotificationsHandler::class.java.simpleName
    }

    private val queue = CoroutineScopeHolder()

    /**
     * The store is built on first access, so a handler that never stores or reads never creates
     * it.
     */
    private val lazyHandler = lazy { OfflineNotificationStore(context) }
    private val handler: OfflineNotificationStore
        get() = lazyHandler.value

    /**
     * True while a read-and-send pass runs; it is cleared when no data exists or after the send
     * callback, so repeated ready calls during a pass start no second pass.
     */
    private var resolving = false

    /**
     * Once set it stays true for the handler's lifetime, since nothing here resets it.
     */
    private var readyToHandle: Boolean = false

    // readyToHandleNotificationsPayloads method always answers true; stored payloads are sent afterwards
    // notificationsPayloads method has no result
    override fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: ComponentActivity,
        channel: MethodChannel?
    ): Boolean {
        // Names outside NotificationMethod return false, leaving the call unhandled by this
        // listener.
        val appCall = NotificationMethod.fromMethodName(call.method) ?: return false

        when (appCall) {
            NotificationMethod.READY_TO_HANDLE_NOTIFICATIONS_PAYLOADS -> {
                readyToHandle = true
                if (!resolving) {
                    resolving = true
                    queue.launch(Dispatchers.Main) {
                        val hasData = handler.hasNotificationPayloadJsonData()
                        if (!hasData) {
                            resolving = false
                        } else {
                            handler.readAndSendNotificationPayloadJsonStrings { payloads ->
                                payloads?.let {
                                    try {
                                        val arguments = hashMapOf<Any?, Any?>()
                                        arguments["payloads"] = it
                                        channel?.invokeMethod("notificationsPayloads", arguments)
                                    } catch (e: Exception) {
                                        AppLog.error(TAG, "Notifications Payload - invokeMethod - on demand - error: ", e)
                                    }
                                }
                                // everything is done
                                resolving = false
                            }
                        }
                    }
                }
                // The answer is sent at once, before stored payloads are read, so the Dart side
                // gets true even when nothing is pending.
                result.success(true)
                return true
            }
        }
    }

    fun flushQueue() {
        queue.cancel()
    }

    fun handleIncomingIntent(intent: Intent?, channel: MethodChannel?) {
        intent ?: return
        // get notification data from intent extras
        // "payload" - json data of the incoming notification
        val notificationJsonString = intent.extras?.getString("payload", null)
        // if there is no data available, there is nothing to do
        if (notificationJsonString.isNullOrBlank()) return

        AppLog.debug(TAG, "Notifications Payload - json data: $notificationJsonString")
        // if the app side is ready, send notification data directly
        if (readyToHandle) {
            AppLog.debug(TAG, "Notifications Payload - data flow - direct")
            try {
                val arguments = hashMapOf<Any?, Any?>()
                // The single payload is wrapped in a list so it has the same shape as a stored
                // batch.
                arguments["payloads"] = listOf(notificationJsonString)
                channel?.invokeMethod("notificationsPayloads", arguments)
            } catch (e: Exception) {
                AppLog.error(TAG, "Notifications Payload - invokeMethod - direct - error: ", e)
            }
        } else {
            AppLog.debug(TAG, "Notifications Payload - data flow - storing")
            // otherwise store notification data
            // handle it when readyToHandleNotificationsPayloads method will be called
            queue.launch(Dispatchers.Main) {
                handler.storeNotificationPayloadJsonString(notificationJsonString)
            }
        }
    }

}
