package app.util4

import android.app.Activity
import android.widget.Toast

/*
 * The handler for toast messages.
 */
object ToastHelper {

    /**
     * Show a toast with the given text.
     */
    @JvmStatic
    fun showToast(activity: Activity, message: String?, withLongDuration: Boolean?) {
        // A null message shows nothing.
        if (message != null) {
            Toast.makeText(
                activity, message, if (withLongDuration == true) {
                    Toast.LENGTH_LONG
                } else {
                    Toast.LENGTH_SHORT
                }
            ).show()
        }
    }

}
