/*
 * Drops stored whitelist events from the database, then clears the repository's recorded
 * connections.
 */
package com.lantavia.webprotectiondns.sdk.commands

import com.lantavia.webprotectiondns.sdk.internal.db.WhitelistDb
import connection.ConnectionRepository

internal suspend fun cleanup() {
    WhitelistDb.requireInstance().getDao().dropEvents()
    ConnectionRepository.clearConnections()
}
