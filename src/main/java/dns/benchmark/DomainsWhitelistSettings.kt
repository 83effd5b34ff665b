/*
 * Keeps whitelisted domains with absolute expiry times in a WhitelistDb DAO, and moves an older
 * JSON list held in SharedPreferences into that DAO. Incoming domains are cut to their host and
 * given an expiry in milliseconds before being written on the IO dispatcher, and reads remove
 * expired rows as they go. getWhitelistedDomains runs the one-way migration before reading.
 * isWhitelisted reads the DAO directly and matches a host against each live entry or its
 * subdomains. The DAO and the preferences are shared by every call on this object.
 */
package dns.benchmark

import android.content.Context
import android.content.SharedPreferences
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.webprotectiondns.sdk.commands.WhitelistedDomain
import com.lantavia.webprotectiondns.sdk.internal.db.WhitelistDb
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import whitelist.WhitelistEntry

object DomainsWhitelistSettings {
    private const val WHITELISTED_DOMAINS_PREF_KEY = "whitelist.domains"
    private const val WHITELISTED_DOMAIN_ATTR = "domain"
    private const val WHITELISTED_EXPIRATION_ATTR = "timeout"

    /**
     * Preferences are opened on first use because they need the context from EvroVioProvider.
     */
    private val prefsLazy = lazy { createPrefs() }
    /**
     * Fetched once, when the object is first used; as a var it can be swapped for another DAO.
     */
    var whitelistDb = WhitelistDb.requireInstance().getDao()

    private fun createPrefs(): SharedPreferences {
        return EvroVioProvider.context
            .getSharedPreferences("lantavia.ids.sdk.prefs", Context.MODE_PRIVATE)
    }


    val prefs: SharedPreferences
        get() = prefsLazy.value

    private fun cleanDomains(domainsList: Set<WhitelistedDomain>): Set<WhitelistedDomain> {
        val cleanedDomainsList: MutableSet<WhitelistedDomain> = LinkedHashSet()

        domainsList.forEach { dd ->
            // Do not add empty domains
            if (dd.domain != null && dd.domain.length != 0) {
                // Example: a timeout of 60 at a clock of 1,000,000 ms gives 1,060,000, while
                // Long.MAX_VALUE is kept as is, so the expiry checks never reach it.
                var millisExp = dd.timeout
                // Timeout is given in seconds; turn it into an absolute expiry time
                if (millisExp < Long.MAX_VALUE)
                    millisExp = TimeUnit.SECONDS.toMillis(millisExp) + System.currentTimeMillis()

                cleanedDomainsList.add(
                    WhitelistedDomain(
                        DomainUtils.extractHost(dd),
                        millisExp
                    )
                )
            }
        }

        return cleanedDomainsList
    }

    suspend fun addDomains(domainsList: Set<WhitelistedDomain>) {
        val cleanedDomains: Set<WhitelistedDomain> = cleanDomains(domainsList)
        // The inserts run in a separate coroutine, so this returns before they finish and an
        // immediate read may not yet see the new domains.
        GlobalScope.launch(Dispatchers.IO) {
            for (domain in cleanedDomains) {
                val entry = WhitelistEntry(domain.domain, domain.timeout)
                whitelistDb.insert(entry)
            }
        }
    }

    suspend fun getWhitelistedDomains(): Set<WhitelistedDomain> {
        migrateFromSharedPrefToDb()

        val expiredList: MutableList<String> = ArrayList()
        val whiteListDomains: MutableSet<WhitelistedDomain> = LinkedHashSet()

        val currentTimeMs = System.currentTimeMillis()
        val domainsFromDb = whitelistDb.getAll()
        for (domain in domainsFromDb) {
            // An entry is live only while the clock is strictly below its expiry, so one whose
            // expiry equals the current time counts as expired.
            if (currentTimeMs < domain.timeout) {
                whiteListDomains.add(WhitelistedDomain(domain.domain, domain.timeout))
            } else {
                expiredList.add(domain.domain)
            }
        }

        for (expiredDomain in expiredList) {
            whitelistDb.remove(expiredDomain)
        }
        return whiteListDomains
    }

    private fun loadDomainsFromPrefs(): Set<WhitelistedDomain> {
        val whiteListedDomainsStr = prefs.getString(
            WHITELISTED_DOMAINS_PREF_KEY,
            JSONArray().toString()
        )
        val whiteListDomains: MutableSet<WhitelistedDomain> = LinkedHashSet()
        try {
            // If any element fails to parse, the catch returns the entries collected so far and
            // leaves the stored string unchanged.
            val jarray = JSONArray(whiteListedDomainsStr.toString())
            val currentTimeMs = System.currentTimeMillis()
            for (i in 0 until jarray.length()) {
                val domain = parseDomain(jarray.getJSONObject(i))
                if (currentTimeMs < domain.timeout) {
                    whiteListDomains.add(domain)
                }
            }

            // Writes back only the unexpired entries, so the stored list is pruned each time it is
            // read.
            val clearedJsonArr = JSONArray(
                whiteListDomains.map {
                    JSONObject()
                        .put(WHITELISTED_DOMAIN_ATTR, it.domain)
                        .put(WHITELISTED_EXPIRATION_ATTR, it.timeout)
                }
            )
            prefs.edit()
                .putString(WHITELISTED_DOMAINS_PREF_KEY, clearedJsonArr.toString())
                .apply()
        } catch (ignored: JSONException) {
            // No-op
        }

        return whiteListDomains
    }

    suspend fun isWhitelisted(domain: String): Boolean {
        var isWhitelisted = false
        // Does not run the migration, so entries still in the legacy preferences are not consulted
        // here.
        val whiteListedDomains = whitelistDb.getAll()

        val millsTime = System.currentTimeMillis()
        if (whiteListedDomains.isNotEmpty()) {
            // Expired entries are dropped while checking
            for (whiteListedDomain in whiteListedDomains) {
                if (millsTime >= whiteListedDomain.timeout) {
                    whitelistDb.remove(whiteListedDomain.domain)
                    continue
                }
                // The loop keeps going after a match, so every expired row is still removed.
                if (matchesWhitelistedDomain(domain, whiteListedDomain.domain)) {
                    isWhitelisted = true
                }
            }
        }
        return isWhitelisted
    }

    private fun matchesWhitelistedDomain(domain: String, whitelisted: String): Boolean {
        // Trailing dots are dropped, so "ads.example.com." matches the entry "example.com" through
        // the ".example.com" suffix, while "badexample.com" does not because a dot must come
        // before the entry.
        val host = domain.trimEnd('.')
        val entry = whitelisted.trimEnd('.')
        if (entry.isEmpty()) {
            return false
        }
        return host.equals(entry, ignoreCase = true) ||
            host.endsWith(".$entry", ignoreCase = true)
    }

    @Throws(JSONException::class)
    private fun parseDomain(jobj: JSONObject): WhitelistedDomain {
        val domain = jobj.getString(WHITELISTED_DOMAIN_ATTR)
        val expiration = jobj.getLong(WHITELISTED_EXPIRATION_ATTR)

        return WhitelistedDomain(domain, expiration)
    }

    /**
     * The legacy list is cleared once the inserts finish, so migration happens only once per
     * stored list.
     */
    private suspend fun migrateFromSharedPrefToDb(){
        val whitelist = loadDomainsFromPrefs()
        if (whitelist.isEmpty()) {
            return
        }
        for (domain in whitelist) {
            // Legacy entries are cut to their host, but their stored expiry is inserted unchanged.
            whitelistDb.insert(WhitelistEntry(DomainUtils.extractHost(domain), domain.timeout))
        }

        val settingsEditor = prefs.edit()
        settingsEditor.putString(WHITELISTED_DOMAINS_PREF_KEY, JSONArray().toString())
        settingsEditor.apply()
    }

    suspend fun removeDomains(domainsList: Set<String>) {
        // As in addDomains, removal runs in its own coroutine and may finish after this returns.
        GlobalScope.launch(Dispatchers.IO) {
            for (domain in domainsList) {
                whitelistDb.remove(domain)
            }
        }
    }
}
