/*
 * Keeps an atomic video usage count that callers can read and reset to zero. Each reset is logged.
 */
package app.video

import support.Logger
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

class VideoUsageControl(private val executor: Executor) {
    private val usageCount = AtomicInteger(0)

    fun getUsageCount(): Int {
        return usageCount.get()
    }

    fun resetVideoUsage() {
        usageCount.set(0)
        Logger.log("VideoUsageControl", "resetDirectly: mVideoUsage reset!")
    }
}
