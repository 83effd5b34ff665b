/*
 * Reads autofill inputs from an Intent's extras: a feature map, a ParsedStructure nested in a
 * bundle, and the name, username, password and package strings. The last helper combines these
 * into an Account and asks the builder for a Dataset.
 */
package app.inline

import accounts.Account
import android.content.Intent
import android.service.autofill.Dataset
import autofill.AutofillDatasetBuilder
import com.lantavia.loki_mobile_plugin.data.autofill.parsedstructure.ParsedStructure

fun Intent.getFeatureData(): Map<String, String>? {
    // A non-map extra yields null; the String key and value types are not checked.
    @Suppress("UNCHECKED_CAST")
    return getSerializableExtra("loki.extra.EXTRA_FEATURE_DATA") as? Map<String, String>
}

/**
 * Reads the [ParsedStructure] stored as a parcelable inside the "parsed_structure" bundle extra.
 */
fun Intent.getParsedStructure(): ParsedStructure {
    return getBundleExtra("parsed_structure")?.getParcelable("parsed_structure")
        ?: throw IllegalStateException("Unable to reconstruct parsedStructure")
}

/**
 * Builds an android dataset
 */
fun Intent.buildDataset(builder: AutofillDatasetBuilder): Dataset? {
    val parsedStructure = getParsedStructure()
    // Missing string extras become empty strings rather than null.
    val packageName = getStringExtra("package_name").orEmpty()
    val account = Account(
        "",
        getStringExtra("name").orEmpty(),
        getStringExtra("username").orEmpty(),
        getStringExtra("password").orEmpty(),
        emptyList()
    )
    // No callback is passed to the builder.
    val callback = null

    return builder.buildAccountDataset(
        null,
        packageName,
        account,
        parsedStructure,
        callback
    )
}
