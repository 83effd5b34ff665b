/*
 * Fills identity fields only. When FormFiller's constructor chooses the identity category,
 * fillIdentityFields walks identityFields in list order. For each entry it reads that key's value
 * from the call and sets it on every node matched by the entry's hints.
 */
package autofill3

import android.widget.RemoteViews


import com.lantavia.loki_mobile_plugin.data.autofill.parsedstructure.ParsedStructure

import autofill2.FieldHints

import io.flutter.plugin.common.MethodCall

class IdentityFiller(
    call: MethodCall,
    parsedStructure: ParsedStructure,
    presentation: RemoteViews
) : FormFiller(call, parsedStructure, presentation) {

    override fun fillWebsiteFields() {
        // This filler only handles identity fields; the other categories throw NotImplementedError.
        throw NotImplementedError("")
    }

    override fun fillCreditCardFields() {
        throw NotImplementedError("")
    }

    override fun fillIdentityFields() {
        // Entries are filled in list order, so a node matched by the hints of several entries gets
        // a value set once for each of those entries.
        identityFields.forEach { (name, hints) -> fillField(name, hints) }
    }

    /**
     * Keys are the call.argument names that the Flutter side sends, and each hint list comes from
     * FieldHints.
     */
    companion object {
        /**
         * A name with no value from call.argument still fills its matching nodes, with an empty string.
         */
        val identityFields: List<FieldFillMetadata> = listOf(
            FieldFillMetadata("identity_first_name", FieldHints.firstNameHints),
            FieldFillMetadata("identity_last_name", FieldHints.lastNameHints),
            FieldFillMetadata("identity_state_county", FieldHints.regionHints),
            FieldFillMetadata("identity_phone_number", FieldHints.phoneHints),
            FieldFillMetadata("identity_company", FieldHints.companyHints),
            FieldFillMetadata("identity_country", FieldHints.countryHints),
            FieldFillMetadata("identity_address", FieldHints.addressHints),
        )
    }
}
