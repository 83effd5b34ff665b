/*
 * Notification record whose in-app id and JSON data default to null.
 */
package com.lantavia.evrovio.model.notifications

data class NotificationPayload(
    val notificationId: Int,
    val creationTimestamp: String,
    val inAppNotificationId: String? = null,
    val jsonData: String? = null,
)
