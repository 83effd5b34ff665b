/*
 * Turns an inline presentation spec into an InlinePresentation showing one name. The name is used
 * as both title and subtitle of an InlineSuggestionUi slice, and the slice is tied to a one-shot,
 * immutable PendingIntent.
 */
package app.inline

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.service.autofill.InlinePresentation
import android.widget.inline.InlinePresentationSpec
import androidx.autofill.inline.v1.InlineSuggestionUi

@SuppressLint("RestrictedApi")
fun InlinePresentationSpec.buildInlinePresentation(context: Context, name: String): InlinePresentation {
    val pendingIntent = PendingIntent.getService(
        /* context = */ context,
        /* requestCode = */ 0,
        /* intent = */ Intent(),
        /* flags = */ PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val slice = InlineSuggestionUi.newContentBuilder(pendingIntent)
        .setTitle(name)
        .setSubtitle(name)
        .build()
        .slice

    // The last argument marks the suggestion as not pinned.
    return InlinePresentation(slice, this, false)
}
