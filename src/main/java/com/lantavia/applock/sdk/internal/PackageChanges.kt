/*
 * Keeps the AppList singleton in step with apps being installed and removed on the device.
 * register builds its filter from createIntentFilter and registers this object once, and
 * unregister undoes that; the registered flag makes repeated calls do nothing. onReceive takes the
 * package name from the intent data and adds it to or removes it from AppList. Updates are
 * ignored, so an app reinstalled over itself keeps its entry, and CHANGED and REPLACED broadcasts
 * pass through with no effect.
 */
package com.lantavia.applock.sdk.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import antitheft2.AppList

import androidx.core.content.ContextCompat

/**
 * Broadcast receiver for tracking installed/removed apps and updating the SDK's list of installed apps.
 */
object PackageChanges : BroadcastReceiver() {
    var registered = false

    fun createIntentFilter(): IntentFilter {
        return IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_CHANGED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            // Package broadcasts carry a "package:" URI as data, and a filter without a matching
            // data scheme would not receive them.
            addDataScheme("package")
        }
    }

    fun register(context: Context) {
        if (registered) {
            return
        }
        ContextCompat.registerReceiver(
            context,
            this,
            createIntentFilter(),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        registered = true
    }

    fun unregister(context: Context) {
        if (!registered) {
            return
        }
        context.unregisterReceiver(this)
        registered = false
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || context == null) {
            return
        }
        val action = intent.action
        val dataString = intent.dataString
        // The length check keeps substring(8) from throwing on data shorter than the 8-character
        // prefix.
        if (action == null || dataString == null || dataString.length < 8) {
            return
        }
        // strip the "package:" prefix
        val substring = dataString.substring(8)
        if(action == Intent.ACTION_PACKAGE_ADDED) {
            // EXTRA_REPLACING is true when this add is part of an update, so the list is only
            // changed on a fresh install.
            if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                AppList.getInstance().addLauncherApps(substring)
            }
        } else if(action == Intent.ACTION_PACKAGE_REMOVED) {
            if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                AppList.getInstance().removePackage(substring)
            }
        }
    }
}
