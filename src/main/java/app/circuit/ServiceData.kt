/*
 * Holds mutable circuit data for one service: its current state, when it opened, failed and
 * succeeded request records, and an in-flight flag.
 */
package app.circuit

import app.zendarex.CircuitState

internal data class ServiceData(
	var serviceState: CircuitState,
	var openStateTimestamp: Long = 0L,
	val failedRequests: ArrayList<FailedRequestInfo> = ArrayList<FailedRequestInfo>(),
	val succeededRequests: ArrayList<Long> = ArrayList<Long>(),
	var hasOngoingRequests: Boolean = false
)
