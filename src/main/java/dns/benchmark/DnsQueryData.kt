package dns.benchmark

/**
 * Domain information of a DNS query.
 *
 * @property domain Domain name that user is visiting.
 * @property blockedThreats The list of threats due to whom the domain was blocked.
 * @property blockedReason Raw reason why domain was blocked. Use [blockedThreats] instead to access readable reason.
 * @property extraData Additional data related to domain.
 * @property categories Classification categories assigned to the domain.
 */
data class DnsQueryData(
    val domain: String,
    val blockedThreats: List<String>,
    val blockedReason: Int,
    val extraData: String?,
    val categories: List<String>
) {
    /**
     * Empty companion object, so that extension functions can be declared on
     * DnsQueryData.Companion.
     */
    companion object
}
