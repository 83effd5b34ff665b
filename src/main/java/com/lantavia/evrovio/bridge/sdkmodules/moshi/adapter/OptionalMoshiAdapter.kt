package com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter

/**
 * Marks a Moshi adapter or adapter registry that a module contributes to the shared Moshi instance.
 * Only the modules present in the build provide one.
 */
interface OptionalMoshiAdapter
