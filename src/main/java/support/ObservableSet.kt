/*
 * Holds a set shared across threads as an immutable snapshot in an AtomicReference. Writers build
 * a new set and retry compareAndSet until no other writer has changed it in between. Readers each
 * see one whole snapshot.
 */
package support

import java.util.concurrent.atomic.AtomicReference

class ObservableSet<T> {
    private val state = AtomicReference<Set<T>>(
        setOf()
    )
    fun add(element: T) {
        while (true) {
            val oldValue = state.get()
            // plus builds a new set, so a failed compareAndSet leaves the shared state unchanged
            // and the loop simply retries.
            val newSet = oldValue.plus(element)
            if (state.compareAndSet(oldValue, newSet)) return
        }
    }
    fun addAll(elements: Collection<T>) {
        // An empty batch returns early and skips the swap.
        if (elements.isEmpty()) return
        while (true) {
            val oldValue = state.get()
            val newSet = oldValue.plus(elements)
            if (state.compareAndSet(oldValue, newSet)) return
        }
    }
    fun toList(): List<T> {
        return state.get().toList()
    }

    fun clear() {
        while (true) {
            val oldValue = state.get()
            val newValue = setOf<T>()
            if (state.compareAndSet(oldValue, newValue)) return
        }
    }

    operator fun contains(element: T): Boolean{
        return state.get().contains(element)
    }

    val isEmpty: Boolean
        get() = state.get().isEmpty()

    override fun toString(): String {
        return state.get().toList().toString()
    }
}
