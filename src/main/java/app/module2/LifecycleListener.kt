package app.module2

import android.content.Context

/**
 * A lock-screen surface the engine's processors attach when a locked app comes to the foreground
 * and detach when the lock goes away.
 */
interface LifecycleListener {
    fun onAttach(context: Context)
    fun onDetach(context: Context)
}
