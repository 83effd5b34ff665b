package circuit

/**
 * One failed request; timestamp is in epoch milliseconds. A null httpErrorCode means errorCode
 * is the one reported.
 */
data class ErrorEvent(
    val timestamp: Long,
    val error: String?,
    val errorCode: Int?,
    val httpErrorCode: Int?
)
