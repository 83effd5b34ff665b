/*
 * Holds an Int that callers change atomically through the shared updater instead of locking.
 */
package httpauth

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

class AtomicState {
    companion object {
        /**
         * The updater finds the field by its name, which requires it to stay a volatile Int.
         */
        @JvmField
        val updater = AtomicIntegerFieldUpdater.newUpdater(
            AtomicState::class.java,
            AtomicState::atomic.name
        )
    }

    @Volatile
    var atomic: Int = 0
}
