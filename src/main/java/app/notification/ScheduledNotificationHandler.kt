/*
 * Single-method contract for taking a scheduled payload, which may arrive as null.
 */
package app.notification

import android.os.Bundle

interface ScheduledNotificationHandler {
    fun handleScheduledNotification(scheduledNotificationPayload: Bundle?)
}
