/*
 * Tracks a circuit state (CLOSED, OPEN, HALF_OPEN) per key, where a key is the service name or
 * "service.method". Callers ask isServiceAlive before a request and then report the outcome with
 * addSuccessEvent or addErrorEvent. These three hold the shared mutex while they read and change
 * the configs and states maps. Errors open the circuit once they reach failureThreshold. After
 * periodOpenToHalfOpen seconds, one probe at a time is let through: a probe error reopens the
 * circuit, and successThreshold probe successes close it, with each transition sending an
 * analytics event. init must run before getInstance, which throws otherwise.
 */
package app.circuit

import analytics2.AnalyticsEvent
import app.zendarex.CircuitState
import app.zendarex.ErrorItem
import app.zendarex.ErrorResponse
import app.zendarex.ServiceAliveResponse
import app.zendarex.toMap
import events.EventsManager
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import support.Logger

internal class CircuitBreaker {

    /**
     * configs and states use the same buildKey keys, and register fills both; reads use null-safe
     * calls, so a missing entry falls back to the defaults.
     */
    val configs: MutableMap<String, CircuitBreakerConfig> = mutableMapOf()
    val states: MutableMap<String, ServiceData> = mutableMapOf()
    /**
     * Held by isServiceAlive, addSuccessEvent and addErrorEvent; register, transitionToClosed and
     * hasReachedThreshold take no lock themselves.
     */
    val mutex = Mutex()

    companion object {
        private var instance: CircuitBreaker? = null

        fun getInstance(): CircuitBreaker =
            instance ?: throw RuntimeException("CircuitBreaker was not initialized!")

        fun init() {
            // Calling init again replaces the instance, so all registered configs and states are
            // lost.
            instance = CircuitBreaker()
        }

        fun isInitialized(): Boolean = instance != null
    }

    fun register(service: String, method: String?, config: CircuitBreakerConfig = CircuitBreakerConfig.Builder().build()) {
        val serviceKey = buildKey(service, method)
        configs[serviceKey] = config
        states[serviceKey] = ServiceData(
            serviceState = CircuitState.CLOSED
        )
    }

    suspend fun isServiceAlive(service: String, method: String?): ServiceAliveResponse = mutex.withLock {
        val serviceKey = buildKey(service, method)
        // A disabled config reports alive without touching any state; an unknown key gets a
        // default config at the next step.
        if (configs[serviceKey]?.enabled == false) {
            return ServiceAliveResponse(true, null)
        }

        if (serviceKey !in configs) register(service, method)

        // Verificar el estado actual del servicio
        if (states[serviceKey]?.serviceState == CircuitState.HALF_OPEN) {
            // This check runs before an OPEN circuit is moved to HALF_OPEN, so while a probe is in
            // flight every other caller is refused with the last error.
            if (states[serviceKey]?.hasOngoingRequests == true) {
                return ServiceAliveResponse(false, lastErrorDetails(serviceKey))
            }
        }

        // HANDLE OPEN CIRCUIT
        if (states[serviceKey]?.serviceState == CircuitState.OPEN) {
            // Verificar si el período abierto ha transcurrido
            if (isOpenPeriodElapsed(serviceKey)) {
                // Transición a HALF_OPEN
                states[serviceKey]?.serviceState = CircuitState.HALF_OPEN
                states[serviceKey]?.openStateTimestamp = 0
            }
        }

        // HANDLE HALF_OPEN CIRCUIT
        if (states[serviceKey]?.serviceState == CircuitState.HALF_OPEN) {
            // Marks this caller as the single probe. The flag is cleared by a success, or by an
            // error that reopens the circuit.
            states[serviceKey]?.hasOngoingRequests = true
        }

        // Verificar si el circuito está cerrado o en estado HALF_OPEN
        val isOpen = states[serviceKey]?.serviceState == CircuitState.OPEN
        // HALF_OPEN counts as alive so the probe can proceed; only OPEN returns the status and
        // body from lastErrorDetails.
        ServiceAliveResponse(
            isServiceAlive = !isOpen,
            lastResponse = if (!isOpen) null else lastErrorDetails(serviceKey)
        )
    }

    /**
     * Counted only in HALF_OPEN. For an unregistered key nothing is recorded and no transition happens.
     */
    suspend fun addSuccessEvent(service: String, method: String, timestamp: Long) = mutex.withLock {
        // Registrar el evento de éxito
        val serviceKey = buildKey(service, method)

        if (states[serviceKey]?.serviceState != CircuitState.HALF_OPEN) {
            // only probe successes in HALF_OPEN count towards closing.
            return@withLock
        }

        // Successes accumulate across probes. Clearing the flag lets the next isServiceAlive send
        // another probe, and the circuit closes only when the count reaches successThreshold.
        states[serviceKey]?.succeededRequests?.add(timestamp)
        states[serviceKey]?.hasOngoingRequests = false

        transitionToClosed(serviceKey)
    }

    suspend fun addErrorEvent(
        service: String,
        method: String,
        timestamp: Long,
        error: String?,
        errorCode: Int?,
        httpErrorCode: Int?
    ) = mutex.withLock {
        // Registrar el evento de falla
        val serviceKey = buildKey(service, method)
        // Only keys created by register or isServiceAlive are counted; errors for other keys are
        // dropped.
        val serviceData = states[serviceKey] ?: return@withLock

        // we de regarded previous success events and re-start counting success events from scratch.
        serviceData.succeededRequests.clear()

        val failedRequestInfo =
            FailedRequestInfo(timestamp = timestamp, error = error, errorCode = errorCode, httpErrorCode = httpErrorCode)
        serviceData.failedRequests.add(failedRequestInfo)

        // Verificar si se debe abrir el circuito
        if (shouldOpen(serviceData, serviceKey)) {
            Logger.e(
                "CircuitBreaker",
                "Transition for service $serviceKey: ${if (isHalfOpen(serviceData)) "HALF_OPEN" else "CLOSED"} -> OPEN"
            )
            // if we are in a half-open state, we only keep the last error.
            if (isHalfOpen(serviceData)) {
                // Keeping only the probe's error means buildErrors below reports just that failure
                // and lastErrorDetails returns it.
                serviceData.failedRequests.keepLastElement()
            }
            serviceData.serviceState = CircuitState.OPEN
            // isOpenPeriodElapsed divides this by 1000, so it is read as milliseconds.
            serviceData.openStateTimestamp = timestamp
            serviceData.hasOngoingRequests = false

            EventsManager.trackEvent(
                AnalyticsEvent(
                    "m_cloud_guardian_report",
                    mapOf(
                        "service" to service,
                        "report_type" to "throttling",
                        "throttling" to "enabled",
                        "errors" to buildErrors(serviceKey)
                    )
                )
            )
        }
        states[serviceKey] = serviceData
    }

    /**
     * A failure with an HTTP code gives that code with the error JSON-encoded as ErrorResponse,
     * for example 503 and "timeout" giving (503, encoded body). Without an HTTP code it gives 200
     * with the raw error text. If there is no failure, or neither an HTTP code nor an error text,
     * it gives (200, null).
     */
    private fun lastErrorDetails(serviceKey: String): Pair<Int, String?> {
        return states[serviceKey]
            ?.failedRequests
            ?.lastOrNull()
            ?.let { errorInfo ->
                val httpErrorCode = errorInfo.httpErrorCode ?: return@let errorInfo.error?.let { 200 to it }

                val errorResponse = errorInfo.error?.let { Json.encodeToString(ErrorResponse.serializer(), ErrorResponse(it)) }

                httpErrorCode to errorResponse
            } ?: (200 to null)
    }

    private fun <T> ArrayList<T>.keepLastElement() {
        if (isEmpty()) return
        val lastElement = this[size - 1]
        clear()
        add(lastElement)
    }

    /**
     * For "orders.create" this gives "orders", and getMethodName gives "create"; for a key with no
     * dot both give the whole key.
     */
    private fun getServiceName(serviceKey: String): String =
        serviceKey.substringBefore(".")

    fun getMethodName(serviceKey: String): String =
        serviceKey.substringAfterLast(".")


    private fun getLastFailureTime(serviceKey: String): Long {
        return states[serviceKey]?.openStateTimestamp ?: 0
    }

    private fun isOpenPeriodElapsed(serviceKey: String): Boolean {
        // Example: open at 10_000 ms means 10 s, so with the default 30 the period has elapsed
        // once epochSeconds reaches 40.
        val elapsedTime = (Clock.System.now().epochSeconds - getLastFailureTime(serviceKey) / 1000)
        return elapsedTime >= (configs[serviceKey]?.periodOpenToHalfOpen ?: 30)
    }

    /**
     * Does not check the current state; addSuccessEvent calls it only in HALF_OPEN, under the
     * lock. succeededRequests is left as is, and addErrorEvent clears it.
     */
    fun transitionToClosed(serviceKey: String) {
        if (hasReachedThreshold(serviceKey)) {
            Logger.e(
                "CircuitBreaker", "Transition for service $serviceKey: HALF_OPEN -> CLOSED"
            )
            states[serviceKey]?.serviceState = CircuitState.CLOSED
            states[serviceKey]?.failedRequests?.clear()
            EventsManager.trackEvent(
                AnalyticsEvent(
                    "m_cloud_guardian_report",
                    mapOf("service" to getServiceName(serviceKey), "report_type" to "throttling", "throttling" to "disabled")
                )
            )
        }
    }

    fun hasReachedThreshold(serviceKey: String): Boolean {
        val successRequests = states[serviceKey]?.succeededRequests?.size ?: 0
        return successRequests >= (configs[serviceKey]?.successThreshold ?: 5)
    }

    /**
     * A null or empty method maps to the bare service, so both share one circuit.
     */
    private fun buildKey(service: String, method: String?): String = when {
        method.isNullOrEmpty() -> service
        else -> "$service.$method"
    }

    /**
     * Gives one map per stored failure. Without an HTTP code the field is "error.code" and the
     * value is the numeric errorCode as text, for example "42", or "Unknown error". With an HTTP
     * code the field is "error" and the value is the error text.
     */
    private fun buildErrors(serviceKey: String): List<Map<String, String>> {
        val errors = states[serviceKey]?.failedRequests?.toList() ?: return emptyList()
        return errors.map { errorInfo ->

            val error = ErrorItem(
                method = getMethodName(serviceKey),
                field = errorLabel(errorInfo.httpErrorCode),
                value = errorMessage(errorInfo.httpErrorCode, errorInfo.error, errorInfo.errorCode)
            )

            return@map error.toMap()
        }
    }

    private fun isHalfOpen(serviceData: ServiceData): Boolean =
        serviceData.serviceState == CircuitState.HALF_OPEN

    private fun <T> orDefault(someValue: T?, defaultValue: T): T = someValue ?: defaultValue

    /**
     * In CLOSED, failures are counted with no time window, so with the default 5 the fifth error
     * opens the circuit. In HALF_OPEN any error opens it. In OPEN this is false.
     */
    private fun shouldOpen(serviceData: ServiceData, serviceKey: String): Boolean {
        return if (serviceData.serviceState == CircuitState.CLOSED) {
            serviceData.failedRequests.size >= (configs[serviceKey]?.failureThreshold ?: 5)
        } else {
            serviceData.serviceState == CircuitState.HALF_OPEN
        }
    }

    private fun errorMessage(httpErrorCode: Int?, error: String?, errorCode: Int?): String =
        if (httpErrorCode == null) orDefault(errorCode, "Unknown error").toString() else orDefault(error, "Unknown error")

    private fun errorLabel(httpErrorCode: Int?): String =
        if (httpErrorCode == null) "error.code" else "error"
}
