/*
 * Formats an address template with each entry's fixed host number, using Locale.ROOT so the digits
 * stay ASCII in every locale. The text is parsed through the IPAddress library's HostName, so the
 * returned string is in that library's normalized form rather than the raw text.
 */
package app.vpn.dns

import inet.ipaddr.HostName
import inet.ipaddr.IPAddressString
import java.util.Locale

enum class VirtualAddress(private val value: Int) {
	GATEWAY(1),
	ROUTER(2),
	DNS(3);

    fun make(template: String): String {
        return HostName(
            String.format(
                Locale.ROOT,
                template,
                value
            )
        ).toString()
    }

    /**
     * The formatted text is parsed into an address before the port is attached. For example, DNS
     * with fd66:f83a:c650::%d and 53 yields that IPv6 address with port 53.
     */
    fun make(template: String, port: Int): String {
        return HostName(
            IPAddressString(
                String.format(
                    Locale.ROOT,
                    template,
                    value
                )
            ).address,
            port
        ).toString()
    }
}
