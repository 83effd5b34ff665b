/*
 * Tracks the health of each service, or service.method, as a circuit breaker with CLOSED, OPEN and
 * HALF_OPEN states, held in two maps under the same key. Callers ask isServiceAlive before a
 * request, which registers unknown keys, moves OPEN to HALF_OPEN after the configured wait and
 * admits one HALF_OPEN probe at a time. Callers then report the outcome through addSuccessEvent or
 * addErrorEvent. Enough errors while CLOSED, or any error while HALF_OPEN, opens the circuit, and
 * enough successes in HALF_OPEN close it again. Both transitions send an analytics event, and a
 * blocked call gets the last recorded error back as its response.
 */
package com.bd.android.shared.zendarex

import com.bd.android.shared.BDUtils
import com.google.gson.Gson
import com.google.gson.JsonObject

import analytics2.AnalyticsEvent
import events.EventsManager

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import org.joda.time.DateTime

import circuit.ErrorEvent
import circuit.ServiceData

class CircuitBreaker {
    private val serviceRegistry: ConcurrentHashMap<String, ServiceData> = ConcurrentHashMap()
    private val configRegistry: ConcurrentHashMap<String, CircuitBreakerConfig> = ConcurrentHashMap()

    @Synchronized
    fun addConfigFor(
        service: String,
        method: String?,
        config: CircuitBreakerConfig = CircuitBreakerConfig.Builder().build()
    ) {
        val serviceKey = getServiceKey(service, method)
        configRegistry[serviceKey] = config
        // Re-registering a key resets it to CLOSED with a fresh ServiceData, dropping its errors
        // and timers.
        serviceRegistry[serviceKey] = ServiceData(CircuitBreakerState.CLOSED)
    }

    /**
     * Successes are counted only in HALF_OPEN. Unregistered keys change nothing.
     */
    @Synchronized
    fun addSuccessEvent(service: String, method: String, timestamp: Long) {
        val serviceKey = getServiceKey(service, method)
        if (serviceRegistry[serviceKey]?.state != CircuitBreakerState.HALF_OPEN)
            return

        serviceRegistry[serviceKey]?.successTimestamps?.add(timestamp)
        serviceRegistry[serviceKey]?.requestInFlight = false
        checkStateForService(serviceKey)
    }

    @Synchronized
    fun addErrorEvent(
        service: String,
        method: String,
        timestamp: Long,
        error: String? = null,
        errorCode: Int? = null,
        httpErrorCode: Int? = null
    ) {
        val serviceKey = getServiceKey(service, method)
        serviceRegistry[serviceKey]?.let { serviceData ->
            serviceData.successTimestamps.clear()
            serviceData.errors.add(
                ErrorEvent(
                    timestamp = timestamp,
                    error = error,
                    errorCode = errorCode,
                    httpErrorCode = httpErrorCode
                )
            )
            // Example with a failureThreshold of 5: the fifth error while CLOSED opens the
            // circuit, while in HALF_OPEN the first error reopens it.
            if (shouldOpenService(serviceData, serviceKey)) {
                BDUtils.logDebugInfo(
                    "CircuitBreaker",
                    "Transition for service $serviceKey: ${if (isInHalfOpen(serviceData)) "HALF_OPEN" else "CLOSED"} -> OPEN"
                )
                if (isInHalfOpen(serviceData)) {
                    // Reopening from HALF_OPEN keeps only the newest error, so the analytics list
                    // and the last response reflect the failed probe.
                    serviceData.errors.clearAllExceptLast()
                }

                serviceData.state = CircuitBreakerState.OPEN
                // isTimeToHalfOpenFor compares openedAt with the wall clock in milliseconds, so
                // the timestamp must be in epoch milliseconds for the wait to be measured
                // correctly.
                serviceData.openedAt = timestamp
                serviceData.requestInFlight = false
                EventsManager.trackEvent(
                    AnalyticsEvent(
                        name = "m_cloud_guardian_report",
                        fields = mapOf(
                            "service" to service,
                            "report_type" to "throttling",
                            "throttling" to "enabled",
                            "errors" to createErrorListFor(serviceKey)
                        )
                    )
                )
            }
            serviceRegistry[serviceKey] = serviceData
        }
    }

    @Synchronized
    fun isServiceAlive(service: String, method: String?): IsServiceAliveResponse {
        val serviceKey = getServiceKey(service, method)
        // A disabled config always reports the service as alive and changes no state.
        if (configRegistry[serviceKey]?.enabled == false)
            return IsServiceAliveResponse(true, null)

        // Unknown keys are registered with the default config in CLOSED state, so the first call
        // for them returns alive.
        if (!configRegistry.containsKey(serviceKey))
            addConfigFor(service, method)

        // While a HALF_OPEN probe is outstanding, further callers are refused with the last error,
        // so only one request tests the service.
        if (serviceRegistry[serviceKey]?.state == CircuitBreakerState.HALF_OPEN &&
            serviceRegistry[serviceKey]?.requestInFlight == true
        ) {
            return IsServiceAliveResponse(false, getLastResponseFor(serviceKey))
        }

        // Example with periodOpenToHalfOpen at 30: a call 29.9 s after opening counts as 29 whole
        // seconds and stays OPEN, while a call at 30 s moves the key to HALF_OPEN.
        if (serviceRegistry[serviceKey]?.state == CircuitBreakerState.OPEN && isTimeToHalfOpenFor(serviceKey)) {
            BDUtils.logDebugInfo("CircuitBreaker", "Transition for service $service: OPEN -> HALF_OPEN")
            serviceRegistry[serviceKey]?.state = CircuitBreakerState.HALF_OPEN
            serviceRegistry[serviceKey]?.openedAt = 0L
        }

        // The caller that reaches this point in HALF_OPEN becomes the single probe, and only its
        // success or error report clears the flag.
        if (serviceRegistry[serviceKey]?.state == CircuitBreakerState.HALF_OPEN) {
            serviceRegistry[serviceKey]?.requestInFlight = true
        }

        val isAlive = serviceRegistry[serviceKey]?.state != CircuitBreakerState.OPEN

        return IsServiceAliveResponse(
            isServiceAlive = isAlive,
            lastResponse = if (!isAlive) getLastResponseFor(serviceKey) else null
        )
    }

    private fun isInHalfOpen(serviceData: ServiceData) = serviceData.state == CircuitBreakerState.HALF_OPEN

    private fun <T> MutableList<T>.clearAllExceptLast() {
        val last = if (this.isNotEmpty()) this[this.size - 1] else return
        this.clear()
        this.add(last)
    }

    private fun isTimeToHalfOpenFor(serviceName: String): Boolean {
        val now = DateTime.now()
        val openedAt = getOpenStateTimeStampFor(serviceName)
        val interval = now.millis - openedAt
        // toSeconds truncates, so only whole elapsed seconds count; a missing config falls back to
        // 30.
        val openPeriod = TimeUnit.MILLISECONDS.toSeconds(interval)
        val config = configRegistry[serviceName]
        val periodOpenToHalfOpen = config?.periodOpenToHalfOpen ?: 30

        return openPeriod >= periodOpenToHalfOpen
    }

    private fun shouldOpenService(serviceData: ServiceData, serviceKey: String): Boolean {
        // Errors reported while OPEN are stored but never change the state; a missing config uses
        // a threshold of 5.
        return (serviceData.state == CircuitBreakerState.CLOSED && serviceData.errors.size >= (configRegistry[serviceKey]?.failureThreshold
            ?: 5)) ||
                serviceData.state == CircuitBreakerState.HALF_OPEN
    }

    private fun getServiceKey(service: String, method: String?): String {
        // A null or empty method yields the bare service name, so both forms share one entry.
        val key = if (method.isNullOrEmpty()) {
            service
        } else {
            "$service.$method"
        }

        return key
    }

    private fun getOpenStateTimeStampFor(serviceName: String): Long {
        return serviceRegistry[serviceName]?.openedAt ?: 0L
    }

    private fun checkStateForService(serviceKey: String) {
        if (areEnoughSucceededRequests(serviceKey)) {
            BDUtils.logDebugInfo("CircuitBreaker", "Transition for service $serviceKey: HALF_OPEN -> CLOSED")
            serviceRegistry[serviceKey]?.state = CircuitBreakerState.CLOSED
            serviceRegistry[serviceKey]?.errors?.clear()
            EventsManager.trackEvent(
                AnalyticsEvent(
                    name = "m_cloud_guardian_report",
                    fields = mapOf(
                        "service" to getOnlyService(serviceKey),
                        "report_type" to "throttling",
                        "throttling" to "disabled"
                    )
                )
            )
        }
    }

    /**
     * Splits at the first dot; for a key without a dot, both helpers return the whole key.
     */
    private fun getOnlyService(serviceKey: String) = serviceKey.substringBefore(".")

    private fun getOnlyMethod(serviceKey: String) = serviceKey.substringAfter(".")

    /**
     * With an HTTP code, returns that code and the error wrapped as ErrorResponse JSON, or null if
     * there is no error text. Otherwise it returns 200 with the raw error text, or 200 and null
     * when no error is stored.
     */
    private fun getLastResponseFor(serviceKey: String): Pair<Int?, String?> {
        val openResponse = serviceRegistry[serviceKey]?.errors?.lastOrNull()
        return if (openResponse != null) {
            if (openResponse.httpErrorCode != null) {
                val errorResponse = openResponse.error?.let {
                    Gson().toJson(ErrorResponse(it))
                }
                Pair(openResponse.httpErrorCode, errorResponse)
            } else {
                Pair(200, openResponse.error)
            }

        } else Pair(200, null)
    }

    private fun areEnoughSucceededRequests(serviceKey: String): Boolean {
        return (serviceRegistry[serviceKey]?.successTimestamps?.size ?: 0) >= (configRegistry[serviceKey]?.successThreshold ?: 5)
    }

    private fun createErrorListFor(serviceKey: String): List<JsonObject> {
        return serviceRegistry[serviceKey]?.errors?.toList()?.let { errors ->
            val resultList: MutableList<JsonObject> = mutableListOf()
            val gson = Gson()
            for (errorEvent in errors) {
                try {
                    resultList.add(
                        gson.toJsonTree(
                            ErrorItem(
                                method = getOnlyMethod(serviceKey),
                                field = getFieldValue(errorEvent.httpErrorCode),
                                value = getValueValue(
                                    errorEvent.httpErrorCode,
                                    errorEvent.error,
                                    errorEvent.errorCode
                                )
                            )
                        ).asJsonObject
                    )
                } catch (e: IllegalStateException) {
                    // entries that don't serialize to a JSON object are skipped
                }
            }
            resultList
        }
            ?: emptyList()
    }

    /**
     * Without an HTTP code, the value is the numeric errorCode as text; with one, it is the error
     * message. Any missing part becomes GENERIC_ERROR.
     */
    private fun getValueValue(httpErrorCode: Int?, error: String?, errorCode: Int?): String {
        return if (httpErrorCode == null) getDefaultValue(
            errorCode,
            GENERIC_ERROR
        ).toString() else getDefaultValue(error, GENERIC_ERROR)

    }

    /**
     * The field name follows the same choice: error.code for numeric codes and error for HTTP
     * failures.
     */
    private fun getFieldValue(httpErrorCode: Int?) = if (httpErrorCode == null) "error.code" else "error"

    private fun <T> getDefaultValue(someValue: T?, defaultValue: T): T {
        return someValue ?: defaultValue
    }

    companion object {
        /**
         * Calling init again replaces the instance and discards all registered state.
         */
        private var sInstance: CircuitBreaker? = null
        const val GENERIC_ERROR = "Unknown error"

        @JvmStatic
        fun init() {
            sInstance = CircuitBreaker()
        }

        @JvmStatic
        fun getInstance(): CircuitBreaker {
            // Throws until init has run; isInitialized lets callers check first.
            return sInstance ?: throw RuntimeException("CircuitBreaker was not initialized!")
        }

        @JvmStatic
        fun isInitialized() = sInstance != null
    }
}
