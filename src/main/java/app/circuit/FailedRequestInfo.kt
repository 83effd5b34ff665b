/*
 * One reported failure, kept per circuit key for error reports and responses.
 */
package app.circuit

data class FailedRequestInfo(
    val timestamp: Long,
    val error: String?,
    val errorCode: Int?,
    val httpErrorCode: Int?
)
