/*
 * Extends PhoneNumberInfo with mutable spam and blocked flags, a set of block types, and an
 * integer mask built from that set.
 */
package app.contact2

import call.screening.PhoneNumber

open class PhoneNumberDetails internal constructor(
    phoneNumber: PhoneNumber,
    isContact: Boolean,
) : PhoneNumberInfo(phoneNumber, isContact) {
    var spam = false
    var blocked = false
    /**
     * Starts as GENERIC alone; only code in this module can reassign it.
     */
    var types: Set<BlockType> = setOf(BlockType.GENERIC)
        internal set

    // Bit mask built from the initial types
    internal var typeMask: Int = BlockType.fromSet(types)

    override fun toString(): String {
        return super.toString()
    }
}
