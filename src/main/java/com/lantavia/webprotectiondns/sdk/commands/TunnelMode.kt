/*
 * Tunnel modes, each paired with a lowercase string form in value.
 */
package com.lantavia.webprotectiondns.sdk.commands

enum class TunnelMode(val value: String) {
    DNS("dns"),
    DNS_FIREWALL("dns_firewall"),
}
