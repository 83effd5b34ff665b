package whitelist

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WhitelistDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(wd: WhitelistEntry)

    @Query("SELECT * FROM whitelistedDomains")
    fun getAll(): List<WhitelistEntry>

    @Query("DELETE FROM whitelistedDomains WHERE domain_name = :domain")
    fun remove(domain: String)

    @Query("DELETE FROM whitelistedDomains")
    fun dropEvents()
}
