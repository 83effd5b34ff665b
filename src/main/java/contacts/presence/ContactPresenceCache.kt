/*
 * Remembers lookup results per number for a fixed window and drops stale entries lazily, only when
 * they are read.
 */
package contacts.presence

import app.timing.ElapsedTime
import java.util.concurrent.ConcurrentHashMap

/**
 * Thin wrapper over a ConcurrentHashMap of normalized number -> presence entry,
 * with a per-instance expiry window.
 */
class ContactPresenceCache {

    private val expiryMillis: Long = 60_000
    private val entries = ConcurrentHashMap<String, ContactPresentEntry>()

    fun getValidEntry(phoneNumber: String): ContactPresentEntry? {
        val entry = entries[phoneNumber] ?: return null
        // An entry stamped at 1,000 stays valid while the current timestamp is at most 61,000; at
        // 61,001 it is removed and null is returned.
        if (entry.entryTime.timestamp + expiryMillis < ElapsedTime().timestamp) {
            entries.remove(phoneNumber)
            return null
        } else {
            return entry
        }
    }

    fun putEntry(phoneNumber: String, value: Boolean) {
        // Overwrites any existing entry for the number and restarts its window.
        entries[phoneNumber] = ContactPresentEntry(value, ElapsedTime())
    }
}
