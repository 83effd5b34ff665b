/*
 * Maps a method name to its enum constant, falling back to NOT_SUPPORTED when the name is null or
 * matches no entry.
 */
package com.lantavia.evrovio.model.method.commands

enum class WebSecurityMethods(val methodName: String) {
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): WebSecurityMethods {
            return if (methodName != null) {
                // The match is an exact, case-sensitive string comparison.
                WebSecurityMethods.entries.find {
                    it.methodName == methodName
                } ?: NOT_SUPPORTED
            } else NOT_SUPPORTED
        }
    }
}
