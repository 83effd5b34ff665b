/*
 * Enumerates the recognized URL status types, each tied to its lowercase string; findForTypeValue
 * matches exactly, case-sensitively, returning null for anything else.
 */
package com.lantavia.evrovio.zenlavex.bridge.event_handler

enum class ZenlaVexUrlStatusMessageType(val type: String) {
    UNTRUSTED("untrusted"),
    MINER("miner"),
    PUA("pua"),
    SPAM("spam"),
    PHISHING("phishing"),
    FRAUD("fraud"),
    HOMOGRAPH("homograph"),
    MALWARE("malware"),
    ;

    companion object {
        fun findForTypeValue(value: String): ZenlaVexUrlStatusMessageType? =
            entries.firstOrNull { it.type == value }
    }
}
