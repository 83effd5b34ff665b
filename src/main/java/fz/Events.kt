/*
 * Calls every handler node reached from a definition's head node, passing it the payload, and
 * walks the list in place. A failing handler does not stop the walk. After the walk the first
 * error is thrown, with any later ones attached as suppressed.
 */
package fz

import mz.d_2
import oz.LockFreeLinkedListNode
import oz.b_2
import kotlinx.coroutines.DisposableHandle

class Events {

    private val a = d_2<fz.a_2<*>, b_2>()

    // synchronous fire
    fun <T> raise(definition: fz.a_2<T>, value: T) {
        val head = a.a(definition) ?: return
        var firstError: Throwable? = null

        // iterate without list copiyng //
        var node = head.d() as LockFreeLinkedListNode
        while (node != head) {
            // Inside Events, a_2 means the nested handler class, not fz.a_2. Other nodes in the
            // list are skipped.
            if (node is a_2) {
                try {
                    @Suppress("UNCHECKED_CAST")
                    val fn = node.handler as (T) -> Unit
                    fn(value)
                } catch (t: Throwable) {
                    // coninue final exception will be thrown //
                    if (firstError == null) firstError = t else firstError.addSuppressed(t)
                }
            }
            node = node.f()
        }
        firstError?.let { throw it }
    }

    /** Registered handler node. */
    private class a_2(val handler: Function1<*, Unit>) : LockFreeLinkedListNode(), DisposableHandle {
        override fun dispose() {
            i()
        }
    }
}
