/*
 * Returns the safe inset in pixels that a DisplayCutout reports for each screen edge, with one
 * accessor per side.
 */
package app.ui

import android.view.DisplayCutout

internal object DisplayCutoutInsets {
    fun bottomInset(displayCutout: DisplayCutout): Int = displayCutout.safeInsetBottom

    fun leftInset(displayCutout: DisplayCutout): Int = displayCutout.safeInsetLeft

    fun rightInset(displayCutout: DisplayCutout): Int = displayCutout.safeInsetRight

    fun topInset(displayCutout: DisplayCutout): Int = displayCutout.safeInsetTop
}
