package com.lantavia.evrovio.sdk.events

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.diagnostics.SdkLogger
import app.events.EventPayload
import org.json.JSONObject

/**
 * Receives pushed events and forwards their parsed payload to [handleEvent].
 */
abstract class ConnectPushHandler : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.extras?.let {
            val event = try {
                // A missing "app_fields" extra becomes an empty string, which JSONObject rejects;
                // like any malformed payload, it is logged and handleEvent is not called.
                JSONObject(it.getString("app_fields") ?: "")
            } catch (ex: Exception) {
                SdkLogger.error("Error parsing event payload: ${ex.message}")
                return
            }
            handleEvent(EventPayload(event))
        } ?: run {
            SdkLogger.debug("No extras received on Event")
        }
    }

    /**
     * Called when an event is received.
     * @param event Event pushed by the server.
     */
    abstract fun handleEvent(event: EventPayload)
}
