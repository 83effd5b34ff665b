/*
 * Holds one process-wide notification and its id in a mutable field that any caller may set,
 * replace or clear.
 */
package app.firewall

import android.app.Notification

object NotificationHolder {
    var notificationInfo: NotificationInfo? = null

    sealed class NotificationInfo(
        val notification: Notification?,
        val notificationId: Int
    ) {
        class DefaultNotificationInfo(
            notification: Notification?,
            notificationId: Int
        ) : NotificationInfo(notification, notificationId)
    }
}
