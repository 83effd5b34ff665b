/*
 * Listens on the app-local broadcast bus for photo-taken notices and parses the JSON details in
 * the intent into a PhotoDetails. When the snap-photo feature is on for the anti-theft screen, it
 * dispatches a failed-unlock event carrying the current failed-attempt count. register must run
 * before any broadcast can arrive, and unregister detaches the receiver. The registered flag makes
 * repeated calls to either method do nothing.
 */
package com.lantavia.antitheft.sdk.camera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bd.android.shared.sphoto.SPhotoManager
import com.lantavia.antitheft.sdk.commands.ANTITHEFT
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.PhotoDetails

import app.antitheft.InternalSettingsManager
import app.diagnostics.SdkLogger
import app.events.EventDispatcher

import java.io.File

import org.json.JSONObject

internal class PhotoTakenReceiver : BroadcastReceiver() {
    private val logTag = "PhotoTakenReceiver_AntiTheft"
    private var registered = false

    fun register() {
        if (!registered) {
            IntentFilter("com.lantavia.antitheft.sdk.PHOTO_TAKEN").also {
                LocalBroadcastManager.getInstance(EvroVioProvider.context)
                    .registerReceiver(this, it)
            }
            // The flag is set only after registerReceiver returns, so an exception there leaves
            // the receiver marked as unregistered.
            registered = true
        }
    }

    fun unregister() {
        if (registered) {
            LocalBroadcastManager.getInstance(EvroVioProvider.context).unregisterReceiver(this)
            registered = false
        }
    }

    /**
     * Bad input is checked in this order: null intent, wrong action, missing extras, then missing
     * photo_details string. Each case is logged at debug level and dropped.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        when {
            intent == null -> {
                SdkLogger.debugWithTag(logTag, "PhotoTakenReceiver onReceive: intent is null")
            }
            intent.action == null || intent.action != "com.lantavia.antitheft.sdk.PHOTO_TAKEN" -> {
                SdkLogger.debugWithTag(logTag, "PhotoTakenReceiver onReceive: action is null or not matching")
            }
            intent.extras == null -> {
                SdkLogger.debugWithTag(logTag, "PhotoTakenReceiver onReceive: extras are null")
            }
            else -> {
                intent.extras?.getString("photo_details")?.let {
                    // JSONObject and getString throw JSONException on malformed JSON or a missing
                    // key. toLong throws NumberFormatException unless time is a plain integer
                    // string such as "12345". None of these are caught here.
                    val details = JSONObject(it)
                    SdkLogger.debugWithTag(logTag,"PhotoTakenReceiver onReceive details: $details")
                    val fileName = details.getString("file_name")
                    val file = details.getString("file")
                    val photoFile = File(file)
                    val time = details.getString("time")
                    val photoTime =
                        time.toLong()
                    // The last two PhotoDetails fields are left null.
                    val photoDetails = PhotoDetails(
                        fileName,
                        photoFile,
                        photoTime,
                        null,
                        null
                    )
                    // The photo details are parsed even when the feature is off; only the dispatch
                    // depends on this check.
                    if (SPhotoManager.getInstance().isEnabled(SPhotoManager.Screen.ANTITHEFT)) {
                        EventDispatcher.dispatch(
                            ANTITHEFT.EVT_DEVICE_UNLOCK_FAILED(
                                InternalSettingsManager.failedUnlockAttempts,
                                photoDetails
                            )
                        )
                    }
                } ?: run {
                    SdkLogger.debugWithTag(logTag, "PhotoTakenReceiver onReceive: details are null")
                }
            }
        }
    }
}
