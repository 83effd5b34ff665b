package circuit

import com.bd.android.shared.zendarex.CircuitBreakerState

/**
 * Per-key breaker state: openedAt is the epoch-millis time the key last opened (0 when not open);
 * requestInFlight marks the single HALF_OPEN probe.
 */
data class ServiceData(
    var state: CircuitBreakerState,
    var openedAt: Long = 0L,
    val errors: MutableList<ErrorEvent> = mutableListOf(),
    val successTimestamps: MutableList<Long> = mutableListOf(),
    var requestInFlight: Boolean = false
)
