/*
 * Key whose equality, hash and text all come from its string alone.
 */
package core.key

class StringKey(override val value: String): Key {

    override fun equals(other: Any?) = when {
        this === other -> true
        // A TypeKey with the same value is still never equal.
        other !is StringKey -> false
        else -> value == other.value
    }

    override fun hashCode() = value.hashCode()

    override fun toString() = value

}
