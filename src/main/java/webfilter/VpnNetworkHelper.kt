/*
 * Groups stateless helpers used around a local VPN service: random identifiers, the host app's
 * label, SDK-level checks, IP address classification and a lockdown query against LocalVPNService.
 * Everything sits in the companion object, so callers use the class name without creating an
 * instance.
 */
package webfilter

import android.content.Context
import android.os.Build
import com.lantavia.webprotectiondns.sdk.internal.service.LocalVPNService
import java.net.InetAddress

class VpnNetworkHelper {

    companion object {

        /**
         * Draws each character independently from the 62 letters and digits. A length of zero or
         * less gives an empty string.
         */
        fun randomAlphanumeric(length: Int): String {
            val chars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
            return  (1..length)
                .map { chars.random() }
                .joinToString("")
        }

        fun getAppName(context: Context): String {
            val applicationInfo = context.applicationInfo
            val result = context.packageManager.getApplicationLabel(applicationInfo)
            return result.toString()
        }

        fun isAndroidQOrLater(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        }

        fun isAndroid13OrLater(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        }

        fun isIpv6Address(ipAddress: String): Boolean {
            // getByName parses a literal address directly but resolves a hostname through DNS, and
            // it throws UnknownHostException when it cannot.
            val inetAddress = InetAddress.getByName(ipAddress)
            return inetAddress is java.net.Inet6Address
        }

        fun isPrivateIpAddress(ip: String): Boolean {
            // Each pattern must match the whole string and covers dotted IPv4 only: 10/8,
            // 172.16/12, 192.168/16 and 127/8.
            val patterns = listOf(
                "^10\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$",
                "^172\\.(1[6-9]|2[0-9]|3[0-1])\\.\\d{1,3}\\.\\d{1,3}$",
                "^192\\.168\\.\\d{1,3}\\.\\d{1,3}$",
                "^127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$"
            )

            return patterns.any { pattern ->
                val regex = Regex(pattern)
                regex.matches(ip)
            } || ip.startsWith("10.111.222")
        }

        fun isLockdownActive(vpnService: LocalVPNService?): Boolean {
            // A null service counts as not locked down. Below API 29 the result is false without
            // touching the service.
            return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // On Android 10+, check if VPN service reports lockdown
                vpnService?.isLockdownEnabled == true
            } else {
                false
            }
        }
    }
}
