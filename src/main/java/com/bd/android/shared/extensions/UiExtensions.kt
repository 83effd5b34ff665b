package com.bd.android.shared.extensions

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View

/**
 * A collection of Android View-related extension functions.
 */
object UiExtensions {

    /**
     * Extension function for a [View] to set a debounced click listener.
     *
     * This prevents double-clicking by ignoring subsequent clicks within a short time frame.
     *
     * @param debounceDuration The minimum time (in milliseconds) between successive clicks.
     * @param action The lambda to execute on click.
     */
    fun View.onClick(debounceDuration: Long = 300L, action: (View) -> Unit) {
        // Each call creates its own listener and timestamp, so debouncing is per view.
        setOnClickListener(DebouncedClickListener(debounceDuration) { action(it) })
    }

    /**
     * A click listener that implements a debounce mechanism to prevent double-clicks.
     *
     * @param debounceDuration The minimum time (in milliseconds) between successive clicks.
     * @param clickAction The lambda to execute on click.
     */
    class DebouncedClickListener(
        private val debounceDuration: Long,
        private val clickAction: (View) -> Unit
    ) : View.OnClickListener {

        /**
         * Starting at 0 lets the first click pass unless it comes within debounceDuration of boot.
         */
        private var lastClickTime: Long = 0

        /**
         * Handles the click event, executing the click action only if the debounce duration has passed.
         *
         * @param v The view that was clicked.
         */
        override fun onClick(v: View) {
            // elapsedRealtime is monotonic, so wall-clock changes cannot block or release clicks.
            val currentTime = SystemClock.elapsedRealtime()
            // The default of 300 gives this example: with clicks at 1000, 1250 and 1300 ms, the
            // 1250 click is dropped and 1300 runs. Dropped clicks do not move lastClickTime.
            if (currentTime - lastClickTime >= debounceDuration) {
                lastClickTime = currentTime
                clickAction(v)
            }
        }
    }

    /**
     * Converts a [Drawable] to a [Bitmap].
     *
     * @return The converted Bitmap.
     */
    fun Drawable.toBitmap(): Bitmap {
        if (this is BitmapDrawable) {
            // This returns the drawable's own bitmap, not a copy.
            return this.bitmap
        }

        // Drawables without an intrinsic size report -1, and createBitmap throws for a width or
        // height of zero or less.
        val bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // This changes the drawable's bounds for every other user of it as well.
        setBounds(0, 0, canvas.width, canvas.height)
        draw(canvas)
        return bitmap
    }
}
