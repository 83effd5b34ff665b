/*
 * Handles the scheduled retry or periodic-check task: it reads the app id from the payload,
 * initializes DeviceMerger if needed and runs a forced check.
 */
package com.bd.android.connect.devicemerge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bd.android.shared.BDUtils
import org.json.JSONException
import org.json.JSONObject

class DeviceMergerRetryReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "DeviceMergerRetryReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val payload = intent.extras?.getString("payload")

        if (payload != null) {
            try {
                val jsonPayload = JSONObject(payload)
                val appId = jsonPayload.getString("app_id")
                // Covers the case where the process started only to deliver this task, so the
                // singleton has no context or preferences yet.
                if (!DeviceMerger.isInitialized()) {
                    DeviceMerger.init(context, appId)
                }

                DeviceMerger.getInstance().run {
                    // One-off retries clear the retry flag first; otherwise `fetchDefaultSettings`
                    // would refuse to send. Periodic checks leave the flag as it is.
                    if (!jsonPayload.optBoolean("periodic_check", false)) {
                        disableRetry()
                    }
                    check(true)
                    BDUtils.logDebugDebug(TAG, "Sent device duplication retry request")
                }

            } catch (e: JSONException) {
                BDUtils.logDebugError(TAG, "onReceive Payload Error ${e.message}")
            }
        } else {
            BDUtils.logDebugError(TAG, "onReceive payload is null")
        }
    }
}
