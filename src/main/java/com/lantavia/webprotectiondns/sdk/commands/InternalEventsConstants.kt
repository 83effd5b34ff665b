/*
 * Shared string constants: two internal event IDs, plus the extras key names for an event's ID,
 * extra data, domain, block reason, blocked threats and categories.
 */
package com.lantavia.webprotectiondns.sdk.commands

object InternalEventsConstants {
    // Internal events
    const val EVENT_ID_SEND_PCAAS_EVT = "send_pcaas_evt"
    const val EVENT_ID_TUNNEL_STATE_CHANGED = "tunnel_state_changed"

    // Internal events key extras
    const val KEY_EVENT_ID = "event_id"
    const val KEY_EXTRA_DATA = "extraData"
    const val KEY_DOMAIN = "domain"
    const val KEY_BLOCKED_REASON = "blockedReason"
    const val KEY_BLOCKED_THREATS = "blockedThreats"
    const val KEY_CATEGORIES = "categories"
}
