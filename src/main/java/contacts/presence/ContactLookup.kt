/*
 * Answers whether a phone number matches any entry in the device contacts by querying the contacts
 * provider's phone lookup. hasContact delegates to queryContact, which first checks the
 * READ_CONTACTS permission, then builds a filter URI from the normalized number and treats any
 * returned row as a match.
 */
package contacts.presence

import android.Manifest
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import app.context.AppContext
import app.errors.ExceptionReporter
import app.logging.LmbLogger
import call.screening.PhoneNumber
import com.lantavia.lambada.shared.exception.MissingPermissionException
import androidx.core.content.ContextCompat

/**
 * Contact lookup helper.
 */
internal class ContactLookup(private val context: AppContext) {

    private val logger = LmbLogger.getInstance()
    private val classTag = logger.getClassTag(ContactLookup::class.java)

    @Throws(MissingPermissionException::class)
    fun hasContact(phoneNumber: PhoneNumber): Boolean {
        return queryContact(phoneNumber)
    }

    private fun hasReadContactsPermission(): Boolean {
        val permission = Manifest.permission.READ_CONTACTS
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns true if there is a contact entry for the phone number, false otherwise.
     */
    @Throws(MissingPermissionException::class)
    private fun queryContact(phoneNumber: PhoneNumber): Boolean {
        // The permission is checked before querying so that its absence reaches callers as
        // MissingPermissionException, not as a reported error turned into false below.
        if (!hasReadContactsPermission()) {
            throw MissingPermissionException(Manifest.permission.READ_CONTACTS)
        }
        val number = phoneNumber.normalizedNumber
        // Uri.encode escapes characters such as '+' and spaces, so the number stays a single path
        // segment.
        val lookupUri: Uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(number)
        )
        // Only the row id is requested, because only the row count is used.
        val PROJECTION = arrayOf(ContactsContract.PhoneLookup._ID)

        var cursor: Cursor? = null
        var result = false

        try {
            cursor = context.contentResolver.query(
                lookupUri,
                PROJECTION,
                null,
                null,
                null
            )
            if (cursor != null && cursor.count > 0) {
                result = true
            }
        } catch (e: Exception) {
            // Any failure during the query is reported and read as no contact; finally still
            // closes the cursor on this early return.
            ExceptionReporter.getInstance().handleException(e)
            return false
        } finally {
            cursor?.close()
        }

        return result
    }
}
