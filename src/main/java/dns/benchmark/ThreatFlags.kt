/*
 * Decodes an integer threat response in which each named constant is one bit, so several threats
 * can be set at once, and turns the set bits into readable names.
 */
package dns.benchmark

internal object ThreatFlags {
    const val MALWARE = 0x01
    const val PHISHING = 0x02
    const val FRAUD = 0x04
    const val MINER = 0x08
    const val PUA = 0x10
    const val SPAM = 0x20
    const val HOMOGRAPH = 0x40
    const val UNTRUSTED = 0x80
    const val SPAM_IMG = 0x100

    /**
     * Evaluates as (response and MALWARE) != 0, since infix calls bind tighter than !=.
     */
    fun isMalware(response: Int): Boolean = response and MALWARE != 0
    fun isPhishing(response: Int): Boolean = response and PHISHING != 0
    fun isFraud(response: Int): Boolean = response and FRAUD != 0
    fun isMiner(response: Int): Boolean = response and MINER != 0
    fun isPua(response: Int): Boolean = response and PUA != 0
    fun isSpam(response: Int): Boolean = response and SPAM != 0
    fun isHomograph(response: Int): Boolean = response and HOMOGRAPH != 0
    fun isUntrusted(response: Int): Boolean = response and UNTRUSTED != 0
    fun isSpamImg(response: Int): Boolean = response and SPAM_IMG != 0

    /**
     * Names come in the fixed order of the checks below: 0x05 gives malware then fraud, 0 gives an
     * empty list, and bits above 0x100 are ignored.
     */
    fun threatNames(response: Int): List<String> = buildList {
        if (isMalware(response)) add("malware")
        if (isPhishing(response)) add("phishing")
        if (isFraud(response)) add("fraud")
        if (isMiner(response)) add("miner")
        if (isPua(response)) add("pua")
        if (isSpam(response)) add("spam")
        if (isHomograph(response)) add("homograph")
        if (isUntrusted(response)) add("untrusted")
        if (isSpamImg(response)) add("spam-img")
    }
}
