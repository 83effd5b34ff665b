/*
 * Key named by a TypeFilter's name, which is computed once at construction.
 */
package core.key

import types.TypeFilter
import classnames.nameOf

class TypeKey(val type: TypeFilter<*>): Key {

    val typeName = type.nameOf

    override val value get() = typeName

    /**
     * Equality compares names only, so different filters with the same name are equal.
     */
    override fun equals(other: Any?) = when {
        this === other -> true
        other !is TypeKey -> false
        else -> value == other.value
    }

    override fun hashCode() = value.hashCode()

    override fun toString() = "q:'$value'"

}
