/*
 * Lazily initializes WorkManager on first use under a lock, so callers get an instance even
 * without startup initialization. One function returns a local WorkManager and the other a
 * multiprocess RemoteWorkManager.
 */
package com.bd.android.shared

import android.content.Context

import androidx.work.Configuration

import androidx.work.WorkManager

import androidx.work.multiprocess.RemoteWorkManager

@Synchronized
fun getSafeWMInstance(context: Context): WorkManager {
    // Whichever function runs first fixes the configuration, and the other then reuses it; only
    // the remote variant sets a default process name.
    if (!WorkManager.isInitialized()) {
        val config = Configuration.Builder()
            .build()
        WorkManager.initialize(context.applicationContext, config)
    }

    return WorkManager.getInstance(context)
}

@Synchronized
fun getSafeRemoteWMInstance(context: Context): RemoteWorkManager {
    val appContext = context.applicationContext
    if (!WorkManager.isInitialized()) {
        val config = Configuration.Builder()
            .setDefaultProcessName(appContext.packageName)
            .build()
        WorkManager.initialize(appContext, config)
    }

    return RemoteWorkManager.getInstance(context)
}
