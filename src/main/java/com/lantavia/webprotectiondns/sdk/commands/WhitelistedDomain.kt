package com.lantavia.webprotectiondns.sdk.commands

/**
 * Class holding the domain and timeout of the whitelisted domain.
 * @property [domain] String containing the domain.
 * @property [timeout] Timestamp when the whitelisted domain expires.
 */
data class WhitelistedDomain(val domain: String, val timeout: Long = Long.MAX_VALUE)
