/*
 * Creates WorkManager through the androidx.startup Initializer contract: it initializes
 * WorkManager with a configuration, then returns the instance, and declares no other initializers
 * as dependencies.
 */
package com.bd.android.shared

import android.content.Context

import androidx.work.Configuration

import androidx.work.WorkManager

import androidx.startup.Initializer

class CustomWorkManagerInitializer : Initializer<WorkManager> {
    val tag: String = CustomWorkManagerInitializer::class.java.simpleName

    override fun create(context: Context): WorkManager {
        // The default process name is set to the app's package name, which is the main process.
        val config = Configuration.Builder().setDefaultProcessName(context.applicationContext.packageName).build()
        WorkManager.initialize(context, config)

        return WorkManager.getInstance(context)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }
}
