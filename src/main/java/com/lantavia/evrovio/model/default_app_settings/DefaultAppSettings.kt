/*
 * Maps the JSON key engagement_cards through Moshi; the list may be null.
 */
package com.lantavia.evrovio.model.default_app_settings

import com.squareup.moshi.Json

data class DefaultAppSettings(
   @Json(name = "engagement_cards") val engagementCards: List<EngagementCards>?
)
