/*
 * One stored connection record; timestamp is 0 unless supplied.
 */
package connection

data class ConnectionData(
    val ip: String,
    val packageName: String,
    val appName: String,
    val port: Int,
    val protocol: Int,
    val domain: String?,
    val timestamp: Long = 0
)
