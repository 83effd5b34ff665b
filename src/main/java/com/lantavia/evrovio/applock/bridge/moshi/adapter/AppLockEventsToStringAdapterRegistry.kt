package com.lantavia.evrovio.applock.bridge.moshi.adapter

import com.lantavia.applock.sdk.commands.APP_LOCK
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.PolymorphicJsonAdapterRegistry
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.EvrovioEvents
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

class AppLockEventsToStringAdapterRegistry : PolymorphicJsonAdapterRegistry<Events>, OptionalMoshiAdapter {
	override val baseClass = Events::class.java
	override val labelKey = "evrovio_event"

	/**
	 * Adds the unlock event, tagged under the "evrovio_event" key with its event name.
	 */
	override fun register(factory: PolymorphicJsonAdapterFactory<Events>) =
		factory.withSubtype(
			APP_LOCK.EVT_APP_UNLOCK::class.java,
			EvrovioEvents.AppLock.EVT_APP_UNLOCK.eventName,
		)
}
