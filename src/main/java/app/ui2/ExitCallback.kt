package app.ui2

/**
 * Called by HomeKeyWatcher when the user leaves with the home key.
 */
fun interface ExitCallback {
    fun onExit()
}
