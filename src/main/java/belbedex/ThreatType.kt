/*
 * Known threat labels, in the priority order getThreatType checks.
 */
package belbedex

internal enum class ThreatType(val type: String) {
    MALWARE("malware"),
    PHISHING("phishing"),
    FRAUD("fraud"),
    UNTRUSTED("untrusted"),
    MINER("miner"),
    PUA("pua")
}
