/*
 * Models a push notification payload as a subtype of Events. It requires app fields, while user
 * fields may be null, and both come from snake_case JSON keys.
 */
package com.lantavia.evrovio.model.push

import com.squareup.moshi.Json
import com.lantavia.evrovio.sdk.core.Events

data class EvrovioPushNotification(
    @Json(name = "app_fields")
    val appFields: AppFields,
    @Json(name = "user_fields")
    val userFields: UserFields?,
) : Events()
