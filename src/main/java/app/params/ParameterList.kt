package app.params

import types.TypeFilter

open class ParameterList(val values: List<Any?> = arrayListOf()) {

    // Returns the first non-null value accepted by the filter.
    @Suppress("UNCHECKED_CAST")
    open fun <T> findFirstOfType(clazz: TypeFilter<*>): T? =
        values.firstOrNull { clazz.matches(it) && it != null } as T?

    override fun toString() = "DefinitionParameters${values.R0()}"

    companion object
}
