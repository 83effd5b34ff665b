/*
 * Holds the settings for one circuit key. Instances come only from Builder.build, because the
 * constructor is private. The defaults open after 5 failures, close after 5 probe successes, wait
 * 30 seconds before probing, and leave the breaker enabled.
 */
package app.circuit

// Configuración del Circuit Breaker
class CircuitBreakerConfig private constructor(
    val failureThreshold: Int,
    val successThreshold: Int,
    val periodOpenToHalfOpen: Int,
    val enabled: Boolean,
) {

    data class Builder(
        var failureThreshold: Int = 5,
        var successThreshold: Int = 5,
        var periodOpenToHalfOpen: Int = 30, // 30 seconds
        var enabled: Boolean = true,  // Flag to enable the Circuit Breaker
    ) {
        fun build(): CircuitBreakerConfig = CircuitBreakerConfig(
            failureThreshold = failureThreshold,
            successThreshold = successThreshold,
            periodOpenToHalfOpen = periodOpenToHalfOpen,
            enabled = enabled
        )
    }
}
