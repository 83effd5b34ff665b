package com.lantavia.evrovio.pelridor.bridge.moshi.adapter

import com.lantavia.pelridor.sdk.commands.APP_ANOMALY
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.PolymorphicJsonAdapterRegistry
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.EvrovioEvents
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

class PelriDorEventsToStringAdapterRegistry : PolymorphicJsonAdapterRegistry<Events>, OptionalMoshiAdapter {
	override val baseClass = Events::class.java
	override val labelKey = "evrovio_event"

	/**
	 * Adds only the alert subtype: alerts are tagged under the "evrovio_event" key with the app
	 * anomaly alert event name, and that label selects the subtype when reading.
	 */
	override fun register(factory: PolymorphicJsonAdapterFactory<Events>) =
		factory.withSubtype(
			APP_ANOMALY.EVT_ALERT::class.java,
			EvrovioEvents.PelriDor.EVT_ON_APP_ANOMALY_ALERT.eventName,
		)
}
