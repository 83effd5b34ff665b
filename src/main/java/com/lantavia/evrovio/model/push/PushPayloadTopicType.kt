/*
 * Classifies a payload topic as an event or a notification. Any other topic is treated as
 * unsupported.
 */
package com.lantavia.evrovio.model.push

enum class PushPayloadTopicType(val type: String) {
    EVENT("event"),
    NOTIFICATION("notification"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * A null or unknown topic gives NOT_SUPPORTED, so callers never receive null.
         */
        fun fromString(topic: String?): PushPayloadTopicType = topic?.let {
            entries.find { data -> data.type == it } ?: NOT_SUPPORTED
        } ?: NOT_SUPPORTED
    }
}
