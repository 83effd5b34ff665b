package app.inline

import android.os.Build
import android.service.autofill.FillRequest
import android.widget.inline.InlinePresentationSpec

/**
 * Returns the inline presentation specs of this request, or null below Android R.
 */
fun FillRequest.getInlineSpecs(): List<InlinePresentationSpec>? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        return null
    }

    // Below R is the only null case; a request without inline suggestions yields an empty list.
    return inlineSuggestionsRequest?.inlinePresentationSpecs ?: emptyList()
}
