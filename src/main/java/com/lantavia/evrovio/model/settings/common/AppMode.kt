package com.lantavia.evrovio.model.settings.common

/**
 * Enum that represents the mode for the EVROVIO Settings.
 *
 * @param value - Mode value as string.
 */
enum class AppMode(val value: String) {

    /**
     * EVROVIO used as Parent user.
     */
    PARENT("parent"),

    /**
     * EVROVIO used as Child user.
     */
    CHILD("child")
}
