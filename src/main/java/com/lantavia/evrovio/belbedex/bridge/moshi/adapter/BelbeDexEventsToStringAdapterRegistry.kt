/*
 * Adds the chat alert event as one labelled subtype of Events to a Moshi polymorphic adapter
 * factory, so that the event can be read from and written to JSON.
 */
package com.lantavia.evrovio.belbedex.bridge.moshi.adapter

import com.lantavia.belbedex.sdk.commands.CHAT_PROTECTION
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.PolymorphicJsonAdapterRegistry
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.EvrovioEvents

import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

internal class BelbeDexEventsToStringAdapterRegistry: PolymorphicJsonAdapterRegistry<Events>, OptionalMoshiAdapter {

    override val baseClass: Class<Events> = Events::class.java
    /**
     * Each serialized event names its subtype under "evrovio_event". For the chat alert, that value
     * is its EvrovioEvents event name.
     */
    override val labelKey: String = "evrovio_event"

    /**
     * Moshi's PolymorphicJsonAdapterFactory is immutable, so withSubtype returns a new factory,
     * and the caller must keep the returned value. If this label was already registered,
     * withSubtype throws.
     */
    override fun register(factory: PolymorphicJsonAdapterFactory<Events>): PolymorphicJsonAdapterFactory<Events> = factory
        .withSubtype(CHAT_PROTECTION.EVT_CHAT_ALERT::class.java, EvrovioEvents.BelbeDex.EVT_CHAT_ALERT_CHAT_PROTECTION.eventName)
}
