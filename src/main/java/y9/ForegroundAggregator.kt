package y9

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.module2.ForegroundListener

/**
 * The foreground-app poller that feeds the app-lock engine. While started, it reads the usage
 * events every [POLL_INTERVAL_MS] and tells the listener when the app in the foreground changes.
 * Needs the usage-access permission; without it no package is found and nothing is reported.
 */
class ForegroundAggregator(context: Context, private val listener: ForegroundListener) {
    private val appContext: Context = context.applicationContext ?: context
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private var currentPackage: String? = null

    private val poll = object : Runnable {
        override fun run() {
            if (!running) return
            getForegroundPackage()?.let { updateForegroundPackage(it) }
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    fun start() {
        if (running) return
        running = true
        handler.post(poll)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(poll)
    }

    /**
     * The package of the last activity that came to the foreground within the look-back window, or
     * null when there is none.
     */
    fun getForegroundPackage(): String? {
        val usageStatsManager =
            appContext.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return null
        val now = System.currentTimeMillis()
        val events = try {
            usageStatsManager.queryEvents(now - LOOK_BACK_MS, now)
        } catch (e: SecurityException) {
            return null
        } ?: return null
        var foreground: String? = null
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                foreground = event.packageName
            }
        }
        return foreground
    }

    /**
     * Records the package as the foreground one; the listener hears of it only when it differs
     * from the last one recorded.
     */
    fun updateForegroundPackage(packageName: String) {
        if (packageName == currentPackage) return
        currentPackage = packageName
        listener.onForegroundPackageChanged(packageName)
    }

    companion object {
        const val POLL_INTERVAL_MS = 500L
        const val LOOK_BACK_MS = 60_000L
    }
}
