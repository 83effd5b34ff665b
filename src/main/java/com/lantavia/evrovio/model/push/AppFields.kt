/*
 * Push message fields read with Moshi, whose @Json names map the snake_case keys; connect source,
 * connect target and topic are the only non-nullable fields.
 */
package com.lantavia.evrovio.model.push

import com.squareup.moshi.Json

data class AppFields(
    val event: String?,
    @Json(name = "event_params") val eventParams: EventParams?,
    @Json(name = "notification_id") val notificationId: String?,
    @Json(name = "notification_params") val notificationParams: NotificationParams?,
    @Json(name = "connect_source") val connectSource: ConnectSource,
    @Json(name = "connect_target") val connectTarget: ConnectTarget,
    val timestamp: Long?,
    val topic: String
)
