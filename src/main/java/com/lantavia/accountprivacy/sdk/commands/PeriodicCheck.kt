package com.lantavia.accountprivacy.sdk.commands

/**
 * Answer of CMD_GET_PERIODIC_CHECK: whether the periodic check is on and its period in days.
 */
data class PeriodicCheck(val status: Boolean, val interval: Int)
