/*
 * Walks a ContextWrapper chain through baseContext to find the first Activity or
 * InputMethodService. A context that is not a wrapper, or a chain that reaches one, raises
 * IllegalArgumentException.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.inputmethodservice.InputMethodService

internal object UiContextFinder {
    /**
     * This method retrieves UiContext from a Context. Will crash if a UiContext is not found
     */
    fun findUiContext(context: Context): Context {
        var iterator = context
        while (iterator is ContextWrapper) {
            if (iterator is Activity) {
                return iterator
            }
            if (iterator is InputMethodService) {
                return iterator
            }
            // A wrapper whose base is null is returned as it is instead of throwing.
            if (iterator.baseContext == null) {
                return iterator
            }
            iterator = iterator.baseContext
        }
        throw IllegalArgumentException("Context $context is not a UiContext")
    }
}
