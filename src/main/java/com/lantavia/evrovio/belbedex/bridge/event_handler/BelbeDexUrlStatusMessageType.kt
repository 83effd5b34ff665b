/*
 * Lists the link status kinds, each tied to a lowercase string; findForTypeValue matches incoming
 * text exactly and case-sensitively, returning null when nothing matches.
 */
package com.lantavia.evrovio.belbedex.bridge.event_handler

enum class BelbeDexUrlStatusMessageType(val type: String) {

    UNTRUSTED("untrusted"),
    MINER("miner"),
    PUA("pua"),
    SPAM("spam"),
    PHISHING("phishing"),
    FRAUD("fraud"),
    MALWARE("malware");

    companion object {
        fun findForTypeValue(value: String): BelbeDexUrlStatusMessageType? {
            return entries.find { it.type == value }
        }
    }
}
