/*
 * Groups the push setup. Two lists hold push destinations: one for registration and one listing
 * the supported destinations. Three more lists hold the notification types, subtypes and event
 * types that payloads are matched against.
 */
package com.lantavia.evrovio.model.push

import com.lantavia.evrovio.sdk.internals.PushDestination

data class PushNotificationsConfig(
    val additionalPushDestinationsForRegistration: List<PushDestination>,
    val supportedPushDestinations: List<PushDestination>,
    val pushPayloadNotificationTypes: List<PushPayloadNotificationType>,
    val pushPayloadNotificationSubTypes: List<PushPayloadNotificationSubType>,
    val pushPayloadEventTypes: List<PushPayloadEventType>,
)
