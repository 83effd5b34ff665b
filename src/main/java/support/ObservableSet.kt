package support

import q30.a_2

class ObservableSet<T> {
    private val state = a_2.a<Set<T>>(
        setOf()
    )
    fun add(element: T) {
        // Repeats with a freshly read set until the update call reports true, so concurrent adds
        // are not lost.
        while (true) {
            val oldValue = state.b()
            val newSet = oldValue.plus(element)
            if (state.a(oldValue, newSet)) return
        }
    }
    fun addAll(elements: Collection<T>) {
        // Empty input returns before touching the state.
        if (elements.isEmpty()) return
        while (true) {
            val oldValue = state.b()
            val newSet = oldValue.plus(elements)
            if (state.a(oldValue, newSet)) return
        }
    }
    fun toList(): List<T> {
        // Returns a copy, so later changes do not show up in it.
        return state.b().toList()
    }

    fun clear() {
        while (true) {
            val oldValue = state.b()
            val newValue = setOf<T>()
            if (state.a(oldValue, newValue)) return
        }
    }

    operator fun contains(element: T): Boolean{
        return state.b().contains(element)
    }

    val isEmpty: Boolean
        get() = state.b().isEmpty()

    override fun toString(): String {
        return state.b().toList().toString()
    }
}
