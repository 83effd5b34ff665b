package whitelist

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One whitelisted domain; timeout is the expiry time in ms (Long.MAX_VALUE never expires).
 */
@Entity(tableName = "whitelistedDomains")
data class WhitelistEntry(
    @PrimaryKey @ColumnInfo(name = "domain_name") val domain: String,
    @ColumnInfo(name = "domain_timeout") val timeout: Long
)
