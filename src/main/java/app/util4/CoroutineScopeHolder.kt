/*
 * Supplies a coroutine scope on the main dispatcher, backed by one supervisor job, so cancel stops
 * coroutines launched through it.
 */
package app.util4

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

class CoroutineScopeHolder : CoroutineScope {
    val job: CompletableJob = SupervisorJob()

    fun cancel() {
        job.cancel()
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job
}
