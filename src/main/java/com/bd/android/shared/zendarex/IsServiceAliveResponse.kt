/*
 * Pairs a liveness flag with an optional pair of a nullable Int and a nullable String.
 */
package com.bd.android.shared.zendarex

data class IsServiceAliveResponse(
    val isServiceAlive: Boolean,
    val lastResponse: Pair<Int?, String?>?
)
