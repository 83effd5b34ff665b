package com.lantavia.applock.sdk.internal.ui

import android.content.Context
import android.text.style.URLSpan
import android.util.AttributeSet
import android.widget.TextView

/**
 * The lock screen's link texts (R.id.hyperlink, R.id.overlayHyperlink): a TextView whose links are
 * set by LinkFormatter.setHtmlLinks.
 */
class LinkEnabledTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : TextView(context, attrs, defStyleAttr) {

    /**
     * A link inside the text (see LinkTextSpec).
     */
    class LinkSpan(url: String) : URLSpan(url)
}
