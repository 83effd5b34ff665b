/*
 * Turns the arguments of a Flutter MethodCall into a single autofill Dataset for a parsed form.
 * Each build method reads a title string from the call and puts it into a RemoteViews used as the
 * presentation. It then hands the call, the structure and that presentation to a FormFiller
 * subclass and builds the filler's datasetBuilder. buildDataset picks which of the three build
 * methods to run from the structure's hints.
 */
package autofill

import android.content.Context
import android.service.autofill.Dataset
import android.widget.RemoteViews
import app.res.ids.ButtonIds
import autofill3.CreditCardFiller
import autofill3.FormFiller
import autofill3.IdentityFiller
import autofill3.WebsiteFiller
import io.flutter.plugin.common.MethodCall
import com.lantavia.loki_mobile_plugin.data.autofill.parsedstructure.ParsedStructure

class AutofillDatasetFactory(val context: Context) {
    fun buildPasswordDataset(
        call: MethodCall,
        parsedStructure: ParsedStructure
    ): Dataset? {
        // A missing title argument gives an empty label instead of failing.
        val titleText = call.argument<String>("website_password_title") ?: ""
        // SECONDARY_BUTTON_ID is the layout, and android.R.id.text1 must be a text view in it for
        // the title to show.
        val presentation = RemoteViews(context.packageName, ButtonIds.SECONDARY_BUTTON_ID)
        presentation.setTextViewText(android.R.id.text1, titleText)
        val formFiller: FormFiller = WebsiteFiller(
            call, parsedStructure, presentation
        )

        // A null datasetBuilder from the filler gives null. A build() that throws, for example
        // when the filler set no value, is also turned into null.
        if (formFiller.datasetBuilder == null) {
            return null
        }

        var dataset: Dataset? = null
        try {
            dataset = formFiller.datasetBuilder!!.build()
        } catch (e: Exception) {
            // Do nothing
        }
        return dataset
    }

    fun buildCreditCardDataset(
        call: MethodCall,
        parsedStructure: ParsedStructure
    ): Dataset? {
        // Same steps as buildPasswordDataset, using the credit_card_title argument and
        // CreditCardFiller.
        val titleText = call.argument<String>("credit_card_title") ?: ""
        val presentation = RemoteViews(context.packageName, ButtonIds.SECONDARY_BUTTON_ID)
        presentation.setTextViewText(android.R.id.text1, titleText)
        val formFiller: FormFiller = CreditCardFiller(
            call, parsedStructure, presentation
        )

        if (formFiller.datasetBuilder == null) {
            return null
        }

        var dataset: Dataset? = null
        try {
            dataset = formFiller.datasetBuilder!!.build()
        } catch (e: Exception) {
            // Do nothing
        }
        return dataset
    }

    fun buildIdentityDataset(
        call: MethodCall,
        parsedStructure: ParsedStructure
    ): Dataset? {
        // Same steps as buildPasswordDataset, using the identity_title argument and
        // IdentityFiller.
        val titleText = call.argument<String>("identity_title") ?: ""
        val presentation = RemoteViews(context.packageName, ButtonIds.SECONDARY_BUTTON_ID)
        presentation.setTextViewText(android.R.id.text1, titleText)
        val formFiller: FormFiller = IdentityFiller(
            call, parsedStructure, presentation
        )

        if (formFiller.datasetBuilder == null) {
            return null
        }

        var dataset: Dataset? = null
        try {
            dataset = formFiller.datasetBuilder!!.build()
        } catch (e: Exception) {
            // Do nothing
        }
        return dataset
    }

    fun buildDataset(
        call: MethodCall,
        parsedStructure: ParsedStructure,
    ): Dataset? {
        // The checks run in order, so a structure with username hints always gets the website
        // password dataset even if it also has credit card hints. With none of the three hint
        // kinds the result is null.
        if (parsedStructure.hasUsernameHints()) {
            return buildPasswordDataset(call,parsedStructure)
        } else if (parsedStructure.hasPasswordHints()) {
            return buildIdentityDataset(call, parsedStructure)
        } else if (parsedStructure.hasCreditCardHints()) {
            return buildCreditCardDataset(call, parsedStructure)
        }

        return null
    }
}
