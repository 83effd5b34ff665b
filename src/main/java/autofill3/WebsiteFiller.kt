package autofill3

import android.widget.RemoteViews

import c00.n_2

import com.lantavia.loki_mobile_plugin.data.autofill.parsedstructure.ParsedStructure

import autofill2.FieldHints

import tx.h_2

class WebsiteFiller(
    call: h_2,
    parsedStructure: ParsedStructure,
    presentation: RemoteViews
) : FormFiller(call, parsedStructure, presentation) {

    override fun fillWebsiteFields() {
        websiteFields.forEach { (name, hints) -> fillField(name, hints) }
    }

    override fun fillCreditCardFields() {
        // This filler only handles website fields; the other categories throw n_2.
        throw n_2("")
    }

    override fun fillIdentityFields() {
        throw n_2("")
    }

    companion object {
        /**
         * Each entry's value is written to every node matching any of its hints.
         */
        val websiteFields: List<FieldFillMetadata> = listOf(
            FieldFillMetadata("website_password_username", FieldHints.usernameHints),
            FieldFillMetadata("website_password_password", FieldHints.passwordHints)
        )
    }
}
