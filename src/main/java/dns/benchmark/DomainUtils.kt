/*
 * Turns hex strings into UTF-8 text and reduces whitelist entries to bare host names.
 */
package dns.benchmark

import com.lantavia.webprotectiondns.sdk.commands.WhitelistedDomain

internal object DomainUtils {
    fun stripHexPrefix(rawHex: String): String = rawHex.removePrefix("0x")

    /**
     * Strips an optional 0x, then reads each pair of hex digits as one byte.
     */
    fun hexToUtf8(input: String): String {
        val clean = stripHexPrefix(input)
        val chars = clean.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        return String(chars, Charsets.UTF_8)
    }

    fun extractHost(wd: WhitelistedDomain): String {
        val domain = wd.domain
        val stripped = domain.replaceFirst("^[^:/]*://".toRegex(), "")
            .replaceFirst("^www\\.".toRegex(), "")
        val endIdx = stripped.indexOfFirst { it == '/' || it == '?' || it == '#' }
        return if (endIdx == -1) stripped else stripped.substring(0, endIdx)
    }
}
