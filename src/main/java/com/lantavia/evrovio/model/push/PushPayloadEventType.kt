/*
 * Turns the event string from a push payload into an enum constant. NOT_SUPPORTED is returned for
 * anything unknown.
 */
package com.lantavia.evrovio.model.push

enum class PushPayloadEventType(val type: String) {
    DEVICE_REMOVED("device_removed"),
    SUBSCRIPTION_CHANGED("subscription_changed"),
    NEW_DEVICE("new_device"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * A null event, or an inexact match such as "Device_Removed", yields NOT_SUPPORTED,
         * because comparison is exact and case-sensitive.
         */
        fun fromString(event: String?): PushPayloadEventType = event?.let { data ->
            entries.find { it.type == data } ?: NOT_SUPPORTED
        } ?: NOT_SUPPORTED
    }
}
