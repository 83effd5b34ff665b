package com.bd.android.shared

/**
 * Thrown by a singleton's getInstance() when its initialize(...) has not run yet. Unchecked, so
 * Java callers need no throws clause.
 */
class NotInitializedException(message: String?) : RuntimeException(message) {
    private val extraLogs = mutableListOf<String>()

    /** Adds a line of context to the message and returns this exception, ready to be thrown. */
    fun andExtraLog(extra: String?): NotInitializedException {
        if (!extra.isNullOrEmpty()) synchronized(extraLogs) { extraLogs.add(extra) }
        return this
    }

    override val message: String?
        get() {
            val extras = synchronized(extraLogs) { extraLogs.toList() }
            if (extras.isEmpty()) return super.message
            return (super.message ?: "") + " [" + extras.joinToString("; ") + "]"
        }
}
