/*
 * Runs as a WorkManager job that turns its input data into a broadcast to PushReceiver: either a
 * registration request or a token send/unregister request. doWork picks the builder from the
 * stored action, wraps the rebuilt intent in an immutable PendingIntent and fires it at once, and
 * reports failure only when the action is unknown. Request codes are CRC32 hashes of the sender or
 * of the registration key, so intents for different registrations stay distinct while repeats for
 * the same key replace one another. The companion lets callers ask whether work under a tag is
 * already pending.
 */
package com.bd.android.connect.push

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.bd.android.shared.BDUtils
import com.bd.android.shared.getSafeWMInstance

import connect.login.ConnectHelper

import org.json.JSONObject

internal class PushAlarmsWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    companion object {
        private val TAG = PushAlarmsWorker::class.java.simpleName

        fun isTaskScheduled(tag: String, context: Context): Boolean {
            return try {
                val workInfoList: List<WorkInfo> = getSafeWMInstance(context).getWorkInfosByTag(tag).get()
                // Work counts as scheduled only if some entry under the tag is RUNNING or
                // ENQUEUED, so finished, failed, cancelled or blocked entries do not count. Any
                // exception from WorkManager or from waiting on the future is reported as not
                // scheduled.
                val taskIsScheduled = workInfoList.any { w -> arrayOf(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED).contains(w.state) }
                BDUtils.logDebugInfo(TAG, "Is task with tag ->$tag<- scheduled? -> $taskIsScheduled")
                taskIsScheduled
            } catch (e: Exception) {
                BDUtils.logDebugInfo(TAG, "Task with tag ->$tag<- is not scheduled! Scheduling now...")
                false
            }
        }
    }

    private val appContext = context.applicationContext

    override fun doWork(): Result {
        // A logged-out user yields success rather than failure, so the job is recorded as done
        // without sending anything.
        if (!ConnectHelper.isLoggedIn()) {
            BDUtils.logDebugInfo(TAG, "Worker result: user not logged in!")
            return Result.success()
        }
        val action = inputData.getString("com.lantavia.fcm.intent.ACTION")
        // UNREGISTER shares the SEND builder, which picks the broadcast action from the register
        // flag, not from this input action.
        val pendingIntent = when (action) {
            "com.lantavia.fcm.intent.REGISTRATION" -> createRegistrationPendingIntent(inputData)
            "com.lantavia.fcm.intent.SEND" -> createSendPendingIntent(inputData)
            "com.lantavia.push.intent.UNREGISTER" -> createSendPendingIntent(inputData)
            else -> null
        }
        BDUtils.logDebugInfo(TAG, "doWork() -> action: $action --- pendingIntent: $pendingIntent")
        return if (pendingIntent != null) {
            pendingIntent.send()
            BDUtils.logDebugInfo(TAG, "AlarmWorker success")
            Result.success()
        } else {
            BDUtils.logDebugInfo(TAG, "AlarmWorker failure")
            Result.failure()
        }
    }

    private fun createRegistrationPendingIntent(inputData: Data): PendingIntent {
        val senderId = inputData.getString("INTENT_EXTRAS_SENDER") ?: ""
        val alarmIntent = Intent(appContext, PushReceiver::class.java).apply {
            action = "com.lantavia.fcm.intent.REGISTRATION"
            putExtra("INTENT_EXTRAS_SENDER", senderId)
        }

        // With FLAG_UPDATE_CURRENT and a request code hashed from the sender, a later registration
        // for the same sender updates this PendingIntent's extras instead of creating a second
        // one.
        return PendingIntent.getBroadcast(
                appContext, FcmRegistrar.crc32Hash(senderId), alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun createSendPendingIntent(inputData: Data): PendingIntent {
        val topic: String = inputData.getString("push_topic") ?: ""
        val senderId: String = inputData.getString("INTENT_EXTRAS_SENDER") ?: ""
        val appId: String = inputData.getString("app_id") ?: ""
        val sanitizedAppId = appId
        val registrationToken: String? = inputData.getString("google_id")
        val register: Boolean = inputData.getBoolean("register", false)
        val destinationJson: String? = inputData.getString("connect_destination")
        val alarmIntent = Intent(appContext, PushReceiver::class.java).apply {
            action = if (register) "com.lantavia.fcm.intent.SEND" else "com.lantavia.push.intent.UNREGISTER"
            putExtra("push_topic", topic)
            putExtra("INTENT_EXTRAS_SENDER", senderId)
            putExtra("app_id", sanitizedAppId)
            if (registrationToken != null) {
                putExtra("google_token", registrationToken)
            }
            if (destinationJson != null) {
                putExtra("connect_destination", destinationJson.toString())
            }
        }
        // the request code is derived from the registration key
        var key: String
        if (destinationJson == null) {
            key = PushHttpRequest.buildKey(senderId, sanitizedAppId, topic, null)
        } else {
            val destinationJsonObj = JSONObject(destinationJson)
            key = PushHttpRequest.buildKey(senderId, sanitizedAppId, topic, destinationJsonObj)
        }

        // The suffix keeps unregister request codes apart from register ones for the same sender,
        // app, topic and destination.
        if (!register) key += "unregister"
        return PendingIntent.getBroadcast(
                appContext, FcmRegistrar.crc32Hash(key), alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
