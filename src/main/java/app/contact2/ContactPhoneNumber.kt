/*
 * Subclass of PhoneNumberDetails that adds no members and passes both constructor arguments
 * straight through.
 */
package app.contact2

import call.screening.PhoneNumber

internal open class ContactPhoneNumber(phoneNumber: PhoneNumber, isContact: Boolean) :
    PhoneNumberDetails(phoneNumber, isContact)
