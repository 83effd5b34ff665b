/*
 * Shows an Android Toast with the given text, choosing the short or long display duration from the
 * boolean flag.
 */
package com.lantavia.evrovio.framework

import android.content.Context
import android.widget.Toast

internal class EvrovioToastsManager (private val context: Context) {

    fun showToast(message: String, withShortLength: Boolean) {
        Toast.makeText(
            context,
            message,
            if (withShortLength) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
        ).show()
    }

}
