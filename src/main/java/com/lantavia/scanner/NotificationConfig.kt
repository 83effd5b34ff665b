package com.lantavia.scanner

import android.app.Notification

/**
 * Foreground notification the scan workers show; null fields fall back to the permanent
 * notification with id 9999.
 */
object NotificationConfig {
    @JvmStatic
    var id: Int? = null

    @JvmStatic
    var notif: Notification? = null
}
