package app.module2

import android.view.View

/**
 * Holder of the view that LockScreenController fills with the lock screen.
 */
interface ViewProvider {
    val isEnabled: Boolean
    fun getView(): View?
}
