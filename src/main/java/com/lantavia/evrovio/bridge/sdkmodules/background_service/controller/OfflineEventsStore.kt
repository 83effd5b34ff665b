package com.lantavia.evrovio.bridge.sdkmodules.background_service.controller

/** A module's offline event files, which its data flow fills while Dart is away and replays. */
interface OfflineEventsStore {
    suspend fun storeEventJsonString(eventId: String, jsonString: String)

    suspend fun readAndSendEventJsonStrings(externalListener: (String?) -> Unit)

    fun disable()

    fun enable()
}
