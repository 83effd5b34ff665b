/*
 * Holds a notification's type string, subtype string and data. Unlike EventParams, all three
 * fields are non-nullable.
 */
package com.lantavia.evrovio.model.push

import com.squareup.moshi.Json

data class NotificationParams(
    @Json(name = "notification_type")
    val notificationType: String,
    @Json(name = "notification_subtype")
    val notificationSubtype: String,
    val data: Data,
)
