/*
 * Single-method contract for taking a push payload, which may arrive as null.
 */
package app.notification

import android.os.Bundle

interface PushNotificationHandler {
    fun handlePushNotification(pushNotificationPayload: Bundle?)
}
