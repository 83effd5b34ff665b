package com.lantavia.webprotectiondns.sdk.commands

/**
 * A filtering rule the module hands to the tunnel.
 */
interface CallableRule

/**
 * The rule set currently staged for the tunnel.
 */
internal object StagedRules {
    @Volatile
    var rules: List<CallableRule> = emptyList()
}

/**
 * Stages this list as the tunnel's rule set, replacing the previous one; an empty list clears it.
 */
suspend fun List<CallableRule>.stageRules() {
    StagedRules.rules = toList()
}
