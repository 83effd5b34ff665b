/*
 * Registers two web-protection event classes with Moshi's polymorphic adapter factory, so an
 * Events value is written with, and read back from, a label that names its event.
 */
package com.lantavia.evrovio.fentarel.bridge.moshi.adapter

import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.PolymorphicJsonAdapterRegistry
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.EvrovioEvents
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION

import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

class FentaRelEventsToStringAdapterRegistry :
    PolymorphicJsonAdapterRegistry<Events>, OptionalMoshiAdapter {

    override val baseClass: Class<Events> = Events::class.java

    /**
     * JSON key that holds that label; each subtype's label is the eventName from
     * EvrovioEvents.FentaRel.
     */
    override val labelKey: String = "evrovio_event"

    /**
     * withSubtype returns a new factory rather than changing this one, so callers must use the
     * returned factory.
     */
    override fun register(factory: PolymorphicJsonAdapterFactory<Events>): PolymorphicJsonAdapterFactory<Events> {
        return factory
            .withSubtype(
                WEB_PROTECTION.EVT_DOMAIN_BLOCKED::class.java,
                EvrovioEvents.FentaRel.EVT_DOMAIN_BLOCKED.eventName
            )
            .withSubtype(
                WEB_PROTECTION.EVT_ON_STATUS_CHANGE::class.java,
                EvrovioEvents.FentaRel.EVT_ON_STATUS_CHANGE.eventName
            )
    }
}
