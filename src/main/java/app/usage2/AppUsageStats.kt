/*
 * Holds one package's time in the foreground and its visible time, which may be null.
 */
package app.usage2

data class AppUsageStats(val packageName: String, val totalTimeInForeground: Long, val totalTimeVisible: Long?)
