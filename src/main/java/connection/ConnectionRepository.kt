package connection

import app.diagnostics.SdkLogger
import app.firewall.DatabaseHolder
import java.util.concurrent.TimeUnit

/**
 * Responsible for performing required database transactions on [ConnectionDao].
 */
object ConnectionRepository {

    /**
     * Fetches every entry from @see [ConnectionData].
     *
     * @return [List] of @see [ConnectionData]
     */
    suspend fun fetchConnections(): List<ConnectionData> {
        // The whole list is logged, so this log line grows with the table.
        val result = DatabaseHolder.dao.getAll()

        SdkLogger.verboseWithTag(javaClass.simpleName, "Fetched connection data: $result")

        return result
    }

    /**
     * Save received @see [ConnectionData].
     *
     * @param connectionData @see [ConnectionData] to be saved.
     */
    suspend fun saveConnectionData(connectionData: ConnectionData) {
        // The Long returned by the DAO is only logged and never returned to callers.
        val row = DatabaseHolder.dao.saveConnection(connectionData)

        SdkLogger.verboseWithTag(javaClass.simpleName, "Saved connection data: $row")
    }

    /**
     * Deletes every entry from @see [ConnectionData].
     */
    suspend fun clearConnections() {
        DatabaseHolder.dao.clear()

        SdkLogger.verboseWithTag(javaClass.simpleName, "Cleared connection data")
    }

    /**
     * Deletes expired entries from @see [ConnectionData].
     */
    suspend fun removeExpiredConnections() {
        // The clock is read once so both windows are measured from the same instant.
        val currentTime = System.currentTimeMillis()
        // One day is 86,400,000 ms and seven days is 604,800,000 ms.
        val oneDay = TimeUnit.DAYS.toMillis(1)
        val sevenDays = TimeUnit.DAYS.toMillis(7)
        DatabaseHolder.dao.deleteExpired(currentTime, oneDay, sevenDays)

        SdkLogger.verboseWithTag(javaClass.simpleName, "Removed expired connections")
    }

    /**
     * Updates timestamps from @see [ConnectionData] for saved connections.
     */
    suspend fun updateConnectionTimestamps() {
        // One clock reading is passed for the whole update rather than one per row.
        val currentTime = System.currentTimeMillis()
        DatabaseHolder.dao.updateTimestamps(currentTime)

        SdkLogger.verboseWithTag(javaClass.simpleName, "Updated timestamps for connections")
    }
}
