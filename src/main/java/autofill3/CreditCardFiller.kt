package autofill3

import android.widget.RemoteViews


import com.lantavia.loki_mobile_plugin.data.autofill.parsedstructure.ParsedStructure

import autofill2.FieldHints

import io.flutter.plugin.common.MethodCall

class CreditCardFiller(
    call: MethodCall,
    parsedStructure: ParsedStructure,
    presentation: RemoteViews
) : FormFiller(call, parsedStructure, presentation) {

    override fun fillWebsiteFields() {
        // This filler only handles credit card fields; the other categories throw NotImplementedError.
        throw NotImplementedError("")
    }

    override fun fillCreditCardFields() {
        creditCardFields.forEach { (name, hints) -> fillField(name, hints) }
    }

    override fun fillIdentityFields() {
        throw NotImplementedError("")
    }

    companion object {
        /**
         * Each name is the key passed to call.argument, and its hints select the nodes that get that
         * value.
         */
        val creditCardFields: List<FieldFillMetadata> = listOf(
            FieldFillMetadata("credit_card_number", FieldHints.cardNumberHints),
            FieldFillMetadata("credit_card_name", FieldHints.cardNameHints),
            FieldFillMetadata("credit_card_cvc", FieldHints.cardSecurityCodeHints),
            FieldFillMetadata("expiration_month", FieldHints.cardExpiryMonthHints),
            FieldFillMetadata("expiration_year", FieldHints.cardExpiryYearHints)
        )
    }
}
