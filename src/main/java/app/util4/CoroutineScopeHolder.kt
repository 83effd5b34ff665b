package app.util4

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import r30.f1_2
import r30.v2_2
import kotlin.coroutines.CoroutineContext

class CoroutineScopeHolder : CoroutineScope {
    val job: CompletableJob = v2_2.b(null, 1, null)

    /**
     * Cancelling the job cancels every coroutine launched in this scope.
     */
    fun cancel() {
        job.cancel()
    }

    /**
     * The context is rebuilt on each access but always uses the same job.
     */
    override val coroutineContext: CoroutineContext
        get() = f1_2.c() + job
}
