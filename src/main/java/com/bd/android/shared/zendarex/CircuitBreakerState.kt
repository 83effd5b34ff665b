package com.bd.android.shared.zendarex

/**
 * Circuit breaker states
 */
enum class CircuitBreakerState {
    // Normal operation, requests are allowed
    CLOSED,
    // Circuit is open, requests are blocked
    OPEN,
    // Testing if service is back, allowing limited requests
    HALF_OPEN
}
