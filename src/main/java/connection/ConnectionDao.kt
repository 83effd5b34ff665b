/*
 * Declares the storage operations ConnectionRepository drives; its time arguments are epoch
 * milliseconds supplied by callers.
 */
package connection

interface ConnectionDao {

    fun getAll(): List<ConnectionData>

    fun saveConnection(connectionData: ConnectionData): Long

    fun updateTimestamps(
        currentTimeInMillis: Long
    )

    fun deleteExpired(
        currentTimeInMillis: Long,
        oneDayInMillis: Long,
        sevenDaysInMillis: Long
    )

    fun clear()
}
