/*
 * Supplies the Moshi polymorphic registration for the Events hierarchy. register adds the two scam
 * alert event classes as subtypes to the factory it receives and returns the extended chain, so
 * the caller keeps building on the returned factory. baseClass and labelKey name the base type and
 * the label key that go with these subtypes.
 */
package com.lantavia.evrovio.zenlavex.bridge.moshi.adapter

import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.PolymorphicJsonAdapterRegistry
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.EvrovioEvents
import com.lantavia.zenlavex.sdk.commands.SCAM_ALERT

import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

class ZenlaVexEventsToStringAdapterRegistry : PolymorphicJsonAdapterRegistry<Events>,
    OptionalMoshiAdapter {
    override val baseClass: Class<Events> = Events::class.java
    /**
     * In the JSON, this field holds the EvrovioEvents name that identifies which registered event
     * class a payload is.
     */
    override val labelKey: String = "evrovio_event"

    /**
     * Each event class is labelled with its EvrovioEvents name. An event class not registered here
     * gets no label from this registry.
     */
    override fun register(factory: PolymorphicJsonAdapterFactory<Events>): PolymorphicJsonAdapterFactory<Events> =
        factory
            .withSubtype(
                SCAM_ALERT.EVT_ON_SMS_ALERT::class.java,
                EvrovioEvents.ZenlaVex.EVT_ON_SMS_ALERT.eventName
            )
            .withSubtype(
                SCAM_ALERT.EVT_ON_NOTIFICATION_ALERT::class.java,
                EvrovioEvents.ZenlaVex.EVT_ON_NOTIFICATION_ALERT.eventName
            )
}
