/*
 * Builds autofill Datasets of two kinds: one fills a stored account's username and password into
 * the first matching view nodes, and the other puts a labelled, empty entry on every autofill id
 * behind an authentication intent. Both kinds add their values through addField, which uses the
 * Field and Presentations API on Android 13+ and the older Dataset.setValue call below that. Each
 * field also gets an inline suggestion built from the request's first inline spec when one exists.
 * Nodes are found with findFieldsByHints, which reads the parsed structure's hint-to-nodes map.
 */
package autofill

import android.content.Context
import android.content.IntentSender
import android.os.Build
import android.service.autofill.Dataset
import android.service.autofill.Field
import android.service.autofill.FillRequest
import android.service.autofill.InlinePresentation
import android.service.autofill.Presentations
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import androidx.annotation.RequiresApi
import app.inline.buildInlinePresentation
import app.inline.getInlineSpecs
import app.res.ids.ButtonIds
import app.res.ids.LabelIds
import app.res.ids.MenuIds
import accounts.Account
import autofill2.FieldHints
import autofill4.AutofillViewNode
import com.lantavia.loki_mobile_plugin.data.autofill.parsedstructure.ParsedStructure
import java.util.Locale

class AutofillDatasetBuilder(val context: Context) {
    fun addField(
        request: FillRequest?,
        datasetBuilder: Dataset.Builder,
        label: String,
        value: String,
        packageName: String,
        autofillId: AutofillId,
        buttonResId: Int
    ) {
        // Dataset.Builder.setField with per-field Presentations exists only from Android 13 (API
        // 33), so earlier releases take the legacy call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addFieldWithMenu(
                request,
                datasetBuilder,
                label,
                value,
                packageName,
                autofillId,
                buttonResId
            )
        } else {
            addFieldLegacy(
                request,
                datasetBuilder,
                label,
                value,
                packageName,
                autofillId,
                buttonResId
            )
        }
    }

    @RequiresApi(33)
    fun addFieldWithMenu(
        request: FillRequest?,
        datasetBuilder: Dataset.Builder,
        label: String,
        value: String,
        packageName: String,
        autofillId: AutofillId,
        buttonResId: Int
    ) {
        val presentationsBuilder = Presentations.Builder()
        var inline: InlinePresentation? = null
        if (request != null) {
            inline = createInlinePresentation(request, label)
        }

        if (inline != null) {
            presentationsBuilder.setInlinePresentation(inline)
        }

        // buttonResId is inflated as the layout and must contain LabelIds.LABEL_ID, which receives
        // the label shown in the dropdown menu.
        val menu = RemoteViews(packageName, buttonResId)
        menu.setTextViewText(LabelIds.LABEL_ID, label)
        presentationsBuilder.setMenuPresentation(menu)
        val presentations = presentationsBuilder.build()

        datasetBuilder.setField(
            autofillId,
            Field.Builder()
                .setValue(AutofillValue.forText(value))
                .setPresentations(presentations)
                .build()
        )
    }

    fun addFieldLegacy(
        request: FillRequest?,
        datasetBuilder: Dataset.Builder,
        label: String,
        value: String,
        packageName: String,
        autofillId: AutofillId,
        buttonResId: Int
    ) {
        // Inline suggestions need API 30. This call sets one inline presentation for the whole
        // dataset, so a later field's call replaces an earlier one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && request != null) {
            val inline = createInlinePresentation(request, label)
            if (inline != null) {
                datasetBuilder.setInlinePresentation(inline)
            }
        }
        val presentation = RemoteViews(packageName, buttonResId)
        presentation.setTextViewText(LabelIds.LABEL_ID, label)
        datasetBuilder.setValue(autofillId, AutofillValue.forText(value), presentation)
    }

    /**
     * Returns null when neither a username node nor a password node is found, because
     * Dataset.Builder.build() then throws on a dataset with no values and the exception is caught
     * below. One matching kind of node is enough.
     */
    fun buildAccountDataset(
        request: FillRequest?,
        packageName: String,
        account: Account,
        parsedStructure: ParsedStructure,
        auth: IntentSender?
    ): Dataset? {
        val datasetBuilder = Dataset.Builder()
        val fillableUsernameNodes = findFieldsByHints(parsedStructure, FieldHints.usernameHints)
        if (fillableUsernameNodes.isNotEmpty()) {
            // first() takes a node from the earliest username hint that matched, and autofillId!!
            // throws if that node has no id.
            addField(request, datasetBuilder, account.name, account.username, packageName, fillableUsernameNodes.first().autofillId!!, ButtonIds.SECONDARY_BUTTON_ID)
        }

        val fillablePasswordNodes = findFieldsByHints(parsedStructure, FieldHints.passwordHints)
        if (fillablePasswordNodes.isNotEmpty()) {
            addField(request, datasetBuilder, account.name, account.password, packageName, fillablePasswordNodes.first().autofillId!!, ButtonIds.SECONDARY_BUTTON_ID)
        }

        if (auth != null) {
            datasetBuilder.setAuthentication(auth)
        }

        var dataset: Dataset? = null
        try {
            dataset = datasetBuilder.build()
        } catch (e: Exception) {
            // do nothing
        }

        return dataset
    }

    /**
     * Only the request's first inline spec is used. Below API 30, or with a null or empty spec
     * list, this returns null and only the menu presentation shows.
     */
    fun createInlinePresentation(request: FillRequest, label: String): InlinePresentation? {
        if (Build.VERSION.SDK_INT >= 30) {
            val inlineSpecs = request.getInlineSpecs()
            if (inlineSpecs != null) {
                val inlineSpec = inlineSpecs.getOrNull(0)
                if (inlineSpec != null) {
                    return inlineSpec.buildInlinePresentation(context, label)
                }
            }
        }
        return null
    }

    /**
     * Every autofill id gets an empty text value under the same label, and authentication is
     * always set, so picking the entry launches auth. build() is not wrapped here, so a structure
     * with no ids throws to the caller.
     */
    fun buildAuthDataset(
        request: FillRequest,
        parsedStructure: ParsedStructure,
        auth: IntentSender
    ): Dataset {
        val datasetBuilder = Dataset.Builder()
        parsedStructure.autofillIds.forEach {
            // The MENU_ITEM_TWO_ID string is formatted with the MENU_ITEM_ONE_ID string as its
            // argument.
            val label = context.getString(MenuIds.MENU_ITEM_TWO_ID, context.getString(
                MenuIds.MENU_ITEM_ONE_ID
            )
            )

            addField(
                request,
                datasetBuilder,
                label,
                "",
                context.packageName,
                it,
                ButtonIds.PRIMARY_BUTTON_ID
            )

        }

        datasetBuilder.setAuthentication(auth)

        return datasetBuilder.build()
    }

    fun findFieldsByHints(
        parsedStructure: ParsedStructure,
        hints: List<String>
    ): List<AutofillViewNode> {
        val fields = mutableListOf<AutofillViewNode>()
        for (hint in hints) {
            // Lookup keys are lowercased with Locale.ROOT, so only lowercase map keys can match. A
            // hint with no entry adds nothing, and a node listed under two hints is added twice.
            val nodes = parsedStructure.fieldsByHint[hint.lowercase(Locale.ROOT)] ?: emptyList()
            fields.addAll(nodes)
        }

        return fields
    }
}
