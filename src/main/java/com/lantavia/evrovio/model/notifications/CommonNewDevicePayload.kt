/*
 * Wraps one device id; as a plain class, it compares by reference.
 */
package com.lantavia.evrovio.model.notifications

class CommonNewDevicePayload(
    val deviceId: String
)
