package app.res.ids

/**
 * The label view of the [ButtonIds] layouts: android's text1, which AutofillDatasetFactory also
 * writes to.
 */
object LabelIds {
    const val LABEL_ID: Int = android.R.id.text1
}
