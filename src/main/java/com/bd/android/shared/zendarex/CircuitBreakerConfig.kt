package com.bd.android.shared.zendarex

/**
 * Configuration class for circuit breaker settings
 */
class CircuitBreakerConfig private constructor(
        val failureThreshold: Int,
        val successThreshold: Int,
        val periodOpenToHalfOpen: Int,
        val enabled: Boolean
){

    /**
     * Builder used to create an instance of [CircuitBreakerConfig] object
     *
     *
     * @property enabled - boolean used to enable or disable circuit-breakers (default: true)
     * @property failureThreshold - number of consecutive failures before circuit opens (default: 5)
     * @property successThreshold - number of consecutive successes in half-open before closing circuit (default: 5)
     * @property periodOpenToHalfOpen - period to wait before transitioning from open to half-open (default: 30)
     *
     */
    data class Builder(
        private var failureThreshold: Int = 5,
        private var successThreshold: Int = 5,
        private var periodOpenToHalfOpen: Int = 30,
        private var enabled: Boolean = true
    ) {

        /**
         * Each setter returns this same builder, so calls can be chained before build().
         */
        fun failureThreshold(failureThreshold: Int) = apply { this.failureThreshold = failureThreshold }
        fun successThreshold(successThreshold: Int) = apply { this.successThreshold = successThreshold }
        fun periodOpenToHalfOpen(periodOpenToHalfOpen: Int) = apply { this.periodOpenToHalfOpen = periodOpenToHalfOpen }
        fun setEnabled(enabled: Boolean) = apply { this.enabled = enabled }

        /**
         * Values pass through unchanged. Every call makes a new config from the builder's current
         * values, so one builder can produce several configs.
         */
        fun build() = CircuitBreakerConfig(failureThreshold, successThreshold, periodOpenToHalfOpen, enabled)
    }
}
