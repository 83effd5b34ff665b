package koin.extensions

/**
 * Held by name in ExtensionManager.extensions; releaseExtensions calls release on each.
 */
interface Extension {
    /**
     * Close all resources from this extension.
     */
    fun release()
}
