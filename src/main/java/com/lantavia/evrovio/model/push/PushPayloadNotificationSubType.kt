/*
 * Turns a notification subtype string into an enum constant. NEED_MORE_TIME is its only real
 * value.
 */
package com.lantavia.evrovio.model.push

enum class PushPayloadNotificationSubType(val type: String) {
    NEED_MORE_TIME("need_more_time"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * Both the outer and inner elvis fall back to NOT_SUPPORTED, so the result is never null.
         */
        fun fromString(notificationSubType: String?): PushPayloadNotificationSubType =
            notificationSubType?.let { data ->
                entries.find { it.type == data } ?: NOT_SUPPORTED
            } ?: NOT_SUPPORTED
    }
}
