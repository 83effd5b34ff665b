package app.ui

import android.app.Activity

/**
 * Reads the current state, which can change while the activity is alive.
 */
internal object WindowModeChecker {

    /**
     * Checks whether the activity is in multi window mode.
     *
     * @return `true` if multi window mode is active, otherwise `false`
     */
    fun isInMultiWindow(activity: Activity) : Boolean {
        return activity.isInMultiWindowMode
    }
}
