/*
 * Fills a username and password pair. FormFiller takes this path whenever username hints exist,
 * and fillWebsiteFields sets each key's value on the nodes its hints select.
 */
package autofill3

import android.widget.RemoteViews


import com.lantavia.loki_mobile_plugin.data.autofill.parsedstructure.ParsedStructure

import autofill2.FieldHints

import io.flutter.plugin.common.MethodCall

class WebsiteFiller(
    call: MethodCall,
    parsedStructure: ParsedStructure,
    presentation: RemoteViews
) : FormFiller(call, parsedStructure, presentation) {

    override fun fillWebsiteFields() {
        websiteFields.forEach { (name, hints) -> fillField(name, hints) }
    }

    override fun fillCreditCardFields() {
        // This filler only handles website fields; the other categories throw NotImplementedError.
        throw NotImplementedError("")
    }

    override fun fillIdentityFields() {
        throw NotImplementedError("")
    }

    companion object {
        /**
         * The username entry is filled before the password entry, and both values come from the
         * same call.
         */
        val websiteFields: List<FieldFillMetadata> = listOf(
            FieldFillMetadata("website_password_username", FieldHints.usernameHints),
            FieldFillMetadata("website_password_password", FieldHints.passwordHints)
        )
    }
}
