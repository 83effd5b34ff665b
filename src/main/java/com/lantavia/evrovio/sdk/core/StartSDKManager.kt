/*
 * Sends a foreground broadcast for an action, limited to the app's own package, and records the
 * action so later calls for it return true without broadcasting again.
 */
package com.lantavia.evrovio.sdk.core

import android.content.Intent
import app.diagnostics.SdkLogger

object StartSDKManager {
    private val sdksStarted = mutableSetOf<String>()

    fun startSDK(action: String): Boolean {
        if (sdksStarted.contains(action)) {
            SdkLogger.verboseWithSdkTag("SDK already started for action: $action")
            return true
        }

        val context = EvroVioProvider.context
        SdkLogger.verboseWithSdkTag("Initializing SDK for action: $action")
        val intent = Intent(action).apply {
            `package` = context.packageName
            flags = Intent.FLAG_RECEIVER_FOREGROUND or Intent.FLAG_RECEIVER_NO_ABORT or Intent.FLAG_FROM_BACKGROUND
        }
        context.sendBroadcast(intent)

        // Added after sendBroadcast, so a throwing broadcast leaves the action unrecorded.
        sdksStarted.add(action)
        return true
    }
}
