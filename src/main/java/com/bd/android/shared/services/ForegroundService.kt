package com.bd.android.shared.services

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Base of the started (not bound) foreground services, such as the app-lock PollingService, which
 * enter the foreground themselves.
 */
abstract class ForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
