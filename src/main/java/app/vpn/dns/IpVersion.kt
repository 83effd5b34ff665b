/*
 * Lists IP versions with numeric ids, plus helpers that test for IPv6 only or dual-stack.
 */
package app.vpn.dns

enum class IpVersion(val id: Int) {
	IPv4(0),
	IPv6(1),
	IPv46(2);

    fun isIPv46(): Boolean {
        return when (this) {
            IPv46 -> true
            else -> false
        }
    }

    fun isIPv6(): Boolean {
        return when (this) {
            IPv6 -> true
            else -> false
        }
    }

    /**
     * Unlike id, this maps to 2, 4 and 6, so the dual-stack value equals the IPv4 value plus the
     * IPv6 value.
     */
    fun value(): Long {
        return when (this) {
            IPv4 -> 2
            IPv6 -> 4
            IPv46 -> 6
        }
    }

	/**
	 * Lists protection modes, each tied to a lowercase string value.
	 */
	companion object {
	}
}
