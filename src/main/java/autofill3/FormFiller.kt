/*
 * Builds an autofill Dataset from a parsed view structure and from values passed in a Flutter
 * method call. The whole fill runs during construction: when the structure has recognized hints,
 * one category is chosen, a fresh Dataset.Builder is made, and that category's subclass method
 * calls fillField for each field. fillField reads the value, collectAutofillIds turns hints into
 * nodes, and setFieldValue writes into the shared datasetBuilder, which callers read once
 * construction is done.
 */
package autofill3

import android.os.Build
import android.service.autofill.Dataset
import android.service.autofill.Field
import android.service.autofill.Presentations
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews

import com.lantavia.loki_mobile_plugin.data.autofill.parsedstructure.ParsedStructure

import autofill4.AutofillViewNode

import io.flutter.plugin.common.MethodCall

abstract class FormFiller(
    private val call: MethodCall,
    private val parsedStructure: ParsedStructure,
    private val presentation: RemoteViews
) {

    /**
     * Stays null when no category matched, so callers must check it before building.
     */
    var datasetBuilder: Dataset.Builder? = null

    init {
        if (parsedStructure.hasRecognizedHints()) {
            fillFromStructure()
        }
    }

    /**
     * Categories are checked in this order, so username hints always take the website path, even
     * if credit card hints are also present; password hints without username hints lead to
     * fillIdentityFields.
     */
    private fun fillFromStructure() {
        if (parsedStructure.hasUsernameHints()) {
            datasetBuilder = Dataset.Builder()
            fillWebsiteFields()
        } else if (parsedStructure.hasPasswordHints()) {
            datasetBuilder = Dataset.Builder()
            fillIdentityFields()
        } else if (parsedStructure.hasCreditCardHints()) {
            datasetBuilder = Dataset.Builder()
            fillCreditCardFields()
        }
    }

    /**
     * Subclasses call this once per field entry; an argument that is present but not a String
     * makes the cast throw.
     */
    fun fillField(fieldName: String, hints: List<String>) {
        // A missing value fills the matching fields with an empty string
        val vaultValue = call.argument<Any>(fieldName) as String? ?: ""
        collectAutofillIds(hints).forEach { viewNode ->
            setFieldValue(viewNode.autofillId!!, vaultValue)
        }
    }

    /**
     * Hints are lowercased before lookup, so fieldsByHint keys must be lowercase. A node listed
     * under two hints is returned twice.
     */
    fun collectAutofillIds(fieldHints: List<String>): List<AutofillViewNode> {
        val fieldsAutofillIds = mutableListOf<AutofillViewNode>()
        // Example: hints ["CC-Number"] with fieldsByHint {"cc-number": [n1]} yield [n1], while an
        // unknown hint adds nothing.
        fieldHints.forEach { hint ->
            val hintsNodes = parsedStructure.fieldsByHint[hint.lowercase()]
                ?: emptyList()
            fieldsAutofillIds += hintsNodes
        }
        return fieldsAutofillIds
    }

    fun setFieldValue(autofillId: AutofillId, value: String) {
        // On API 33 and above the RemoteViews goes in as the menu presentation of a Field; on
        // older levels it is passed directly with the value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val presentations = Presentations.Builder().apply {
                setMenuPresentation(presentation)
            }.build()
            datasetBuilder?.setField(
                autofillId,
                Field.Builder().apply {
                    setValue(AutofillValue.forText(value))
                    setPresentations(presentations)
                }.build()
            )
        } else {
            datasetBuilder?.setValue(autofillId, AutofillValue.forText(value), presentation)
        }
    }

    abstract fun fillWebsiteFields()

    abstract fun fillCreditCardFields()

    abstract fun fillIdentityFields()
}
