/*
 * Holds a phone number, a contact flag and a mutable source, which is SOURCE_LOCAL unless given.
 */
package app.contact2

import call.screening.PhoneNumber

open class PhoneNumberInfo internal constructor(
    val phoneNumber: PhoneNumber,
    val isContact: Boolean,
    var source: NumberSource = NumberSource.SOURCE_LOCAL
) {
    override fun toString(): String {
        return super.toString()
    }
}
