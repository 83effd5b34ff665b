package com.lantavia.evrovio.model.push.receiver

/**
 * Data authorities for PushReceiverConfig
 *
 * @param host - The host name, e.g. "com.example.host".
 *
 * @param port - The host port, e.g. "80". May be null.
 */
data class PushReceiverIntentFilterDataAuthority(
    val host: String?,
    val port: String?,
)
