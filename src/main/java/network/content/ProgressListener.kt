package network.content

/**
 * This is a fun interface, so a suspending lambda can serve as the listener.
 */
fun interface ProgressListener {
    /**
     * Called with the number of bytes transferred so far, [bytesSentTotal], and the total
     * [contentLength], which may be `null`.
     */
    suspend fun onProgress(bytesSentTotal: Long, contentLength: Long?)
}
