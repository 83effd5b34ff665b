package executors

import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

object ExecutorUtils {
    /**
     * Stops accepting tasks and waits for the running and queued ones to finish. If the wait is
     * interrupted, the remaining tasks are cancelled and the interrupt flag is restored.
     */
    @JvmStatic
    fun shutdownAndWait(executor: ExecutorService) {
        executor.shutdown()
        try {
            while (!executor.awaitTermination(1, TimeUnit.MINUTES)) {
                // keep waiting: the contract is to wait for completion
            }
        } catch (e: InterruptedException) {
            executor.shutdownNow()
            Thread.currentThread().interrupt()
        }
    }
}
