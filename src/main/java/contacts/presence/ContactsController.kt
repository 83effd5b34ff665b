/*
 * Answers whether a number is a saved contact. Repeat queries for the same normalized number are
 * served from a short-lived cache, and a miss falls back to a contacts provider query. One shared
 * instance is built on the first request.
 */
package contacts.presence

import android.content.Context
import app.context.AppContext
import app.support2.Bootstrap
import call.screening.PhoneNumber
import com.lantavia.lambada.shared.exception.MissingPermissionException

/**
 * This class is responsible for checking if a phone number is in the contacts list of the user.
 *
 * @throws MissingPermissionException if "READ CONTACTS" permission is not allowed.
 */
class ContactsController private constructor(originalContext: Context) {

    private val storage: AppContext
    private val lookup: ContactLookup
    private val cache: ContactPresenceCache

    init {
        // Runs before AppContext.getInstance() is read, and only with the context from the first
        // getOrCreate call; later contexts are ignored.
        Bootstrap.start(originalContext)
        storage = AppContext.getInstance()
        lookup = ContactLookup(storage)
        cache = ContactPresenceCache()
    }

    @Throws(MissingPermissionException::class)
    fun isContact(phoneNumber: PhoneNumber): Boolean {
        // An empty raw number returns false without touching the cache or checking the permission.
        if (phoneNumber.number.isEmpty()) {
            return false
        }

        val entry = cache.getValidEntry(phoneNumber.normalizedNumber)
        if (entry != null) {
            return entry.value
        }

        // A missing permission throws from here before anything is cached, and isContactSafe turns
        // that into false. A false caused by a failed query is cached like a real answer.
        val result = lookup.hasContact(phoneNumber)
        cache.putEntry(phoneNumber.normalizedNumber, result)
        return result
    }

    fun isContactSafe(phoneNumber: PhoneNumber): Boolean {
        return try {
            isContact(phoneNumber)
        } catch (ex: MissingPermissionException) {
            false
        }
    }

    companion object {
        /**
         * Singleton instance
         * */
        private var instance: ContactsController? = null

        /**
         * Synchronized so that concurrent first calls create only one instance.
         */
        @Synchronized
        fun getOrCreate(originalContext: Context): ContactsController {
            if (instance == null) {
                instance = ContactsController(originalContext)
            }
            return instance as ContactsController
        }
    }
}
