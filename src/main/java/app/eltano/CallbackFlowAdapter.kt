/*
 * Bridges a Flow to a callback Consumer: each connected consumer gets one coroutine, run on a
 * dispatcher made from the given executor, that passes every emitted value to accept until
 * disconnect cancels it. A lock guards the consumer-to-job map across threads.
 */
package app.eltano

import androidx.core.util.Consumer
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class CallbackFlowAdapter {
    private val lock: ReentrantLock = ReentrantLock()
    private val consumerJobs: MutableMap<Consumer<*>, Job> = mutableMapOf()

    fun <T : Any?> connect(executor: Executor, consumer: Consumer<T>, flow: Flow<T>) {
        lock.withLock {
            // A second connect with the same consumer is ignored, even when it passes a different
            // flow.
            if (consumerJobs[consumer] == null) {
                val scope = CoroutineScope(executor.asCoroutineDispatcher())
                consumerJobs[consumer] = scope.launch {
                    flow.collect { latest ->
                        consumer.accept(latest)
                    }
                }
            }
        }
    }

    fun disconnect(consumer: Consumer<*>) {
        lock.withLock {
            consumerJobs[consumer]?.cancel()
            consumerJobs.remove(consumer)
        }
    }
}
