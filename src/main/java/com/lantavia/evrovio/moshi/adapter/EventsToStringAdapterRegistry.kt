package com.lantavia.evrovio.moshi.adapter

import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.PolymorphicJsonAdapterRegistry
import com.lantavia.evrovio.model.OPAppThreatRemovalEvent
import com.lantavia.evrovio.model.OPEventSubscriptionChanged
import com.lantavia.evrovio.model.in_app_notifications.events.OPInAppNotificationPayloadEvent
import com.lantavia.evrovio.model.push.EvrovioPushNotification
import com.lantavia.evrovio.sdk.melnorex.ACCOUNT
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.EvrovioEvents
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

/**
 * labelKey holds "evrovio_event", and each class registered below is paired with exactly one event
 * name.
 */
class EventsToStringAdapterRegistry : PolymorphicJsonAdapterRegistry<Events>, OptionalMoshiAdapter {

    override val baseClass: Class<Events> = Events::class.java
    override val labelKey: String = "evrovio_event"

    override fun register(factory: PolymorphicJsonAdapterFactory<Events>): PolymorphicJsonAdapterFactory<Events> {

        // Each withSubtype call pairs a class with the eventName of an EvrovioEvents entry. Keep each pair
        // from the same event, and give every added event type its own link in this chain.
        return factory.withSubtype(
            OPEventSubscriptionChanged::class.java,
            EvrovioEvents.Account.EVT_SUBSCRIPTION_CHANGED.eventName
        ).withSubtype(
            OPAppThreatRemovalEvent::class.java,
            EvrovioEvents.SharedAppEvents.APP_EVT_THREAT_REMOVAL.eventName
        ).withSubtype(
            EvrovioPushNotification::class.java,
            EvrovioEvents.PushNotification.EVT_PUSH_NOTIFICATION.eventName
        ).withSubtype(
            ACCOUNT.EVT_WRONG_CREDENTIALS::class.java,
            EvrovioEvents.Account.EVT_WRONG_CREDENTIALS.eventName
        ).withSubtype(
            OPInAppNotificationPayloadEvent::class.java,
            EvrovioEvents.InAppNotifications.APP_EVT_IN_APP_NOTIFICATION_PAYLOAD.eventName
        )
    }
}
