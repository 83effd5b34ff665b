/*
 * Turns a notification type string into an enum constant. Only "ncc" maps to a real value.
 */
package com.lantavia.evrovio.model.push

enum class PushPayloadNotificationType(val type: String) {
    NCC("ncc"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * For example, "NCC" in upper case matches nothing and returns NOT_SUPPORTED.
         */
        fun fromString(notificationType: String?): PushPayloadNotificationType =
            notificationType?.let { data -> entries.find { it.type == data } ?: NOT_SUPPORTED }
                ?: NOT_SUPPORTED
    }
}
