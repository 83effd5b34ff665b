package com.lantavia.evrovio.model.push.receiver

/**
 * Push Receiver config describing a <receiver> intent-filter data section.
 *
 * @param intentFilterDataSchema   - The data scheme.
 *
 * @param intentFilterDataAuthorities - A list of data authorities.
 */
data class PushReceiverConfig(
    val intentFilterDataSchema: String,
    val intentFilterDataAuthorities: List<PushReceiverIntentFilterDataAuthority>,
)
