package com.lantavia.evrovio.antitheft.bridge.moshi.adapter

import com.lantavia.antitheft.sdk.commands.ANTITHEFT
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.PolymorphicJsonAdapterRegistry
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.EvrovioEvents
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

internal class AntiTheftEventsToStringAdapterRegistry :
    PolymorphicJsonAdapterRegistry<Events>, OptionalMoshiAdapter {
    override val baseClass: Class<Events> = Events::class.java
    override val labelKey: String = "evrovio_event"

    /**
     * Only EVT_ALARM_RECEIVED is registered. Its eventName is the label read and written under the
     * "evrovio_event" key, so other Events subtypes get no label here.
     */
    override fun register(factory: PolymorphicJsonAdapterFactory<Events>): PolymorphicJsonAdapterFactory<Events> =
        factory.withSubtype(
            ANTITHEFT.EVT_ALARM_RECEIVED::class.java,
            EvrovioEvents.AntiTheft.EVT_ALARM_RECEIVED.eventName
        )
}
