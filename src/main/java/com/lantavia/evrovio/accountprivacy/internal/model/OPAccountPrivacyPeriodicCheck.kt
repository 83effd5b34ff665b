package com.lantavia.evrovio.accountprivacy.internal.model

import bv.g_2

/**
 * Nothing here checks days, so zero or negative values pass through unchanged.
 */
data class OPAccountPrivacyPeriodicCheck(
    @g_2(name = "is_enabled")
    val isEnabled: Boolean,
    @g_2(name = "days")
    val days: Int
)
