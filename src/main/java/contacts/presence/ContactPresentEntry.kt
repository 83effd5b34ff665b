package contacts.presence

import app.timing.ElapsedTime

/**
 * A cached contact presence entry.
 *
 * @property value true - phone number is in contacts, false - not in contacts
 * @property entryTime [ElapsedTime] snapshot of the moment when this entry was created.
 */
data class ContactPresentEntry(val value: Boolean, val entryTime: ElapsedTime)
