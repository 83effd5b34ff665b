/*
 * Turns incoming push payloads into in-process local broadcasts and builds the intent filter that
 * receivers register with. Regular pushes go out under the fcm receive action with a bdpush URI
 * whose authority is the target app id read from the payload. The filter from createIntentFilter
 * therefore lets a receiver take only its own app id, the partner's connect_mgmt authority and any
 * extra old ids. Chat pushes use their own action and a fixed URI. Both paths copy JSON fields
 * into string extras.
 */
package push

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bd.android.connect.push.FcmRegistrar
import com.bd.android.shared.BDUtils
import com.bd.android.shared.SharedUtils
import org.json.JSONException
import org.json.JSONObject

internal object PushBroadcaster {
    fun createIntentFilter(
        partnerId: String,
        appId: String,
        oldAppIds: Set<String> = setOf()
    ): IntentFilter {
        val intentFilter = IntentFilter("com.lantavia.fcm.intent.RECEIVE")
        val connectMgmtAuthority = "$partnerId.connect_mgmt"
        intentFilter.addDataAuthority(appId, null)
        intentFilter.addDataAuthority(connectMgmtAuthority, null)

        // Old ids that repeat the two authorities already added are dropped, e.g. oldAppIds
        // {appId, "x"} adds only "x".
        val listenerList = oldAppIds.filter { it != appId && it != connectMgmtAuthority }
        for (oldAdditionalAppId in listenerList) {
            intentFilter.addDataAuthority(oldAdditionalAppId, null)
        }

        // Once a scheme is listed, only intents whose data URI has the bdpush scheme and one of
        // the authorities above match this filter.
        intentFilter.addDataScheme("bdpush")

        return intentFilter
    }

    @JvmStatic
    fun broadcastCometChatPush(context: Context, message: JSONObject) {
        BDUtils.logDebugDebug(FcmRegistrar.logTag, "processCometChatPushContent() - message = $message")

        val bundle = Bundle().apply {
            message.keys().forEach {
                putString(it, message.optString(it))
            }
        }

        val intent = Intent("com.lantavia.cometchat.fcm.intent.RECEIVE").apply {
            putExtras(bundle)
            data = Uri.Builder().apply {
                scheme("cometchatpush")
                authority("com.lantavia.chatandroidsdk")
            }.build()
        }

        BDUtils.logDebugDebug(FcmRegistrar.logTag, "processCometChatPushContent() - sendBroadcast()")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun broadcastPush(context: Context, content: JSONObject) {
        val bundle = Bundle().apply {
            content.keys().forEach { key ->
                if (content[key] is JSONObject || content[key] is String) {
                    putString(key, content.optString(key))
                }
            }
        }

        val targetAppId = bundle.run {
            // Logs the raw payload for push tests, if enabled, before the target id is read from
            // the bundle.
            PushTestingManager.recordEvent(content)
            BDUtils.getTargetAppId(this)
        }

        val intent = Intent("com.lantavia.fcm.intent.RECEIVE").apply {
            putExtras(bundle)
            // With no target app id the intent has no data URI, so it matches no filter made by
            // createIntentFilter, since those require the bdpush scheme.
            targetAppId?.let {
                data = Uri.Builder().apply {
                    scheme("bdpush")
                    authority(targetAppId)
                }.build()
            }
        }

        BDUtils.logToFirebase(SharedUtils.getCrashReporter(), "PushService.onMessageReceived")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
