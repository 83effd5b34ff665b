package com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter

import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

/**
 * A module's subtypes of one polymorphic base class. The shared Moshi builds one factory per
 * baseClass / labelKey and lets every registry add its subtypes with withSubtype.
 */
interface PolymorphicJsonAdapterRegistry<T> {
    val baseClass: Class<T>

    /** JSON key holding the subtype label. */
    val labelKey: String

    fun register(factory: PolymorphicJsonAdapterFactory<T>): PolymorphicJsonAdapterFactory<T>
}
