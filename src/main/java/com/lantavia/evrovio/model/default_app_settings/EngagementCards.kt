/*
 * One card entry: its type read from card_id, plus optional module filters.
 */
package com.lantavia.evrovio.model.default_app_settings

import com.squareup.moshi.Json

data class EngagementCards(
    @Json(name = "card_id") val cardType: EngagementCardType?,

    @Json(name = "module_filters") val moduleFilters: List<ModuleFilter>?
)
