package com.lantavia.evrovio.model.events

import com.lantavia.evrovio.sdk.core.Events

/**
 * What the data flows send to Dart and store while the app is away: one event and the time it was
 * received. The event is written with the polymorphic Events adapter (label key "evrovio_event").
 */
data class EventContainerModel(
    val timestamp: Long,
    val event: Events,
)
