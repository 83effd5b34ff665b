package com.lantavia.evrovio.model.in_app_notifications.events

import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.sdk.core.Events

/**
 * Tells Dart that a notification was posted, with the payload it carries (APP_EVT_IN_APP_NOTIFICATION_PAYLOAD).
 */
data class OPInAppNotificationPayloadEvent(
    val payload: NotificationPayload,
) : Events()
