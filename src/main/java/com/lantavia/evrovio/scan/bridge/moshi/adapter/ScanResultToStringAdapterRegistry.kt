package com.lantavia.evrovio.scan.bridge.moshi.adapter

import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.PolymorphicJsonAdapterRegistry
import com.lantavia.evrovio.scan.internal.model.ScanResult
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

/** The on-demand scan's callbacks, labelled under "evrovio_event" like the other events. */
class ScanResultToStringAdapterRegistry : PolymorphicJsonAdapterRegistry<ScanResult>, OptionalMoshiAdapter {
    override val baseClass = ScanResult::class.java
    override val labelKey = "evrovio_event"

    override fun register(factory: PolymorphicJsonAdapterFactory<ScanResult>) =
        factory
            .withSubtype(ScanResult.ScanProgress::class.java, EVT_ON_SCAN_PROGRESS)
            .withSubtype(ScanResult.ScanFinished::class.java, EVT_ON_SCAN_FINISHED)

    companion object {
        const val EVT_ON_SCAN_PROGRESS = "EVT_ON_SCAN_PROGRESS"
        const val EVT_ON_SCAN_FINISHED = "EVT_ON_SCAN_FINISHED"
    }
}
