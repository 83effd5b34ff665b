/*
 * Listens on the in-process broadcast channel for the photo-taken action. It parses the JSON photo
 * description carried in the "photo_details" extra into PhotoDetails and passes it to
 * AppLockHelper.postUnlockEvent, together with the unlock type stored earlier through
 * setUnlockType. register and unregister check the registered flag, so repeated calls do nothing.
 * While no unlock type has been set, or it was set back to null, photos are still parsed and
 * logged but no event is posted.
 */
package com.lantavia.applock.sdk.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import antitheft2.AppLockHelper

import app.diagnostics.SdkLogger

import com.lantavia.applock.sdk.commands.UnlockType
import com.lantavia.evrovio.sdk.core.PhotoDetails

import java.io.File

import org.json.JSONObject

import androidx.localbroadcastmanager.content.LocalBroadcastManager

internal object PhotoTakenReceiver : BroadcastReceiver() {

    var registered = false

    /**
     * Read when a broadcast arrives, so the type set at that moment is the one posted; null
     * suppresses posting.
     */
    private var unlockType: UnlockType? = null

    private val tag = "PhotoTakenReceiver_AppLock"

    fun register(context: Context) {
        if (registered) {
            return
        }
        val filter = IntentFilter("com.lantavia.applock.sdk.PHOTO_TAKEN")
        // LocalBroadcastManager delivers only broadcasts sent inside this process, so intents from
        // the system or other apps never reach this receiver.
        val broadcastManager = LocalBroadcastManager.getInstance(context)
        broadcastManager.registerReceiver(this, filter)
        registered = true
        SdkLogger.debugWithTag(tag, "PhotoTakenReceiver registered!")
    }

    fun setUnlockType(unlockType: UnlockType?) {
        this.unlockType = unlockType
    }

    fun unregister(context: Context) {
        if (!registered) {
            return
        }
        val broadcastManager = LocalBroadcastManager.getInstance(context)
        broadcastManager.unregisterReceiver(this)
        registered = false

        SdkLogger.debugWithTag(tag, "PhotoTakenReceiver unregistered!")
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            SdkLogger.debugWithTag(tag, "PhotoTakenReceiver onReceive: intent is null")
            return
        }

        if (intent.action == null || intent.action != "com.lantavia.applock.sdk.PHOTO_TAKEN") {
            SdkLogger.debugWithTag(tag, "PhotoTakenReceiver onReceive: action is null or not matching")
            return
        }

        if (intent.extras == null) {
            SdkLogger.debugWithTag(tag, "PhotoTakenReceiver onReceive: extras are null")
            return
        }

        val jsonDetails = intent.extras?.getString("photo_details")

        if (jsonDetails == null) {
            SdkLogger.debugWithTag(tag, "PhotoTakenReceiver onReceive: details are null")
            return
        }

        // The JSONObject constructor and getString throw JSONException on malformed text or a
        // missing key, and toLong throws NumberFormatException on a non-numeric time; none of
        // these is caught here.
        val details = JSONObject(jsonDetails)
        SdkLogger.debugWithTag(tag, "PhotoTakenReceiver onReceive details: $details")

        val fileName = details.getString("file_name")
        val file = File(details.getString("file"))
        val appName = details.getString("app_name")
        val packageName = details.getString("package_name")
        val time = details.getString("time").toLong()

        val photo_details = PhotoDetails(fileName, file, time, packageName, appName)

        unlockType?.let {
            AppLockHelper.postUnlockEvent(packageName, false, photo_details, it)
        }
    }
}
