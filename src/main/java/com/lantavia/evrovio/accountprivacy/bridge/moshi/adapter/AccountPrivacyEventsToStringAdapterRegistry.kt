/*
 * Adds the account-privacy periodic-check event to a Moshi polymorphic adapter factory for the
 * Events base type, tagged with its EvrovioEvents event name. The label key and base class give
 * the tag property and the base type that the subtypes share.
 */
package com.lantavia.evrovio.accountprivacy.bridge.moshi.adapter

import com.lantavia.accountprivacy.sdk.commands.ACCOUNT_PRIVACY
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.PolymorphicJsonAdapterRegistry
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.EvrovioEvents
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

internal class AccountPrivacyEventsToStringAdapterRegistry: PolymorphicJsonAdapterRegistry<Events>, OptionalMoshiAdapter {
    /**
     * Moshi's withSubtype returns a new factory, so callers must use the returned value.
     */
    override fun register(factory: PolymorphicJsonAdapterFactory<Events>): PolymorphicJsonAdapterFactory<Events> =
        factory
        .withSubtype(
            ACCOUNT_PRIVACY.EVT_ON_PERIODIC_CHECK_COMPLETED::class.java,
            EvrovioEvents.AccountPrivacy.EVT_ON_PERIODIC_CHECK_COMPLETED.eventName
        )

    /**
     * The JSON property that holds the event-name tag.
     */
    override val labelKey: String
        get() = "evrovio_event"
    override val baseClass: Class<Events>
        get() = Events::class.java
}
