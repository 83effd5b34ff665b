package app.res.ids

import com.lantavia.security.R

/** Layouts of the autofill suggestion rows (RemoteViews), each a label in [LabelIds.LABEL_ID]. */
object ButtonIds {
    /** The row that opens the authentication screen. */
    val PRIMARY_BUTTON_ID: Int
        get() = R.layout.autofill_primary_button

    /** The row that fills a stored entry. */
    val SECONDARY_BUTTON_ID: Int
        get() = R.layout.autofill_secondary_button
}
