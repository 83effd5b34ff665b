package app.module2

/**
 * Told by the foreground poller (y9.ForegroundAggregator) when another app comes to the foreground.
 */
fun interface ForegroundListener {
    fun onForegroundPackageChanged(packageName: String)
}
