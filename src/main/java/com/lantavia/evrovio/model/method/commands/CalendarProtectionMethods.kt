/*
 * Declares only NOT_SUPPORTED, so fromString returns NOT_SUPPORTED for every input, including null
 * and any command name.
 */
package com.lantavia.evrovio.model.method.commands

enum class CalendarProtectionMethods(val methodName: String) {

    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): CalendarProtectionMethods {
            if (methodName == null) {
                return NOT_SUPPORTED
            } else {
                return entries.firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
            }
        }
    }
}
