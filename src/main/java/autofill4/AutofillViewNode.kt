/*
 * Builds an autofill description of one AssistStructure.ViewNode during construction. It gathers
 * lowercase, trimmed hint strings from selected HTML attributes, the view's hint text, its id
 * entry and its autofill hints, and keeps only those found case-insensitively in
 * FieldHints.allHints. When none survive and the hint text does not mention "search", it falls
 * back to a hint derived from the input type. It then copies the node's text or list value and
 * sets autofillType through classifyHints. Every node shares the single stateless HintHelper held
 * in the companion object.
 */
package autofill4

import android.app.assist.AssistStructure
import android.text.InputType
import android.view.ViewStructure
import android.view.autofill.AutofillId
import autofill2.FieldHints
import autofill2.HintMatcher
import java.util.Locale

class AutofillViewNode(node: AssistStructure.ViewNode) {
    var autofillId: AutofillId?
    var hints: MutableList<String> = mutableListOf()
    /**
     * Stays empty when classifyHints matches neither username nor password hints.
     */
    var autofillType: String = ""
    val hintKeys: List<String>
    val htmlInfo: ViewStructure.HtmlInfo?
    var textValue: String = ""
    var listValue: Int? = null


    fun classifyHints(hints: List<String>) {
        this.autofillType = when {
            // The username check runs first, so a list holding both a username hint and a password
            // hint is classed as a username field.
            HintMatcher.containsAnyHint(FieldHints.usernameHints, hints) -> {
                "website_password_username"
            }
            HintMatcher.containsAnyHint(FieldHints.passwordHints, hints) -> {
                "website_password_password"
            }
            else -> ""
        }

    }

    init {
        autofillId = node.getAutofillId()
        htmlInfo = node.getHtmlInfo()
        hintKeys = listOf("id", "label", "ua-autofill-hints", "crowdsourcing-autofill-hints", "computed-autofill-hints")

        htmlInfo?.attributes?.forEach {
            // Only attributes whose name is in hintKeys and whose value is non-null add a hint.
            if (hintKeys.contains(it.first) && it.second != null) hints.add((it.second as String).lowercase(Locale.ROOT).trim())

        }



        val hintLower = node.hint?.lowercase(Locale.ROOT) ?: ""

        // This uses the raw hint text before filtering, so a "Search here" field gets no
        // input-type fallback even if filtering drops that hint.
        val isSearchField = hintLower.contains("search")

        node.hint?.let { hints.add(it.lowercase(Locale.ROOT).trim()) }
        node.idEntry?.let { hints.add(it.lowercase(Locale.ROOT).trim()) }
        node.autofillHints?.let {
            hints.addAll(helper.filterHints(it.map { it.lowercase(Locale.ROOT).trim() }.toTypedArray()))
        }

        // Replaces hints with a new list of only the known hints, in the order they were gathered;
        // duplicates from different sources stay.
        hints = helper.filterHints(hints.toTypedArray()).toMutableList()

        // No known hint found: derive one from the input type, except for search fields
        if (hints.isEmpty() && !isSearchField) {
            helper.hintForInputType(node.inputType)?.let { hint -> hints.add(hint) }
        }
        val autofillValue = node.autofillValue
        if (autofillValue != null) {
            if (autofillValue.isText) {
                textValue = autofillValue.textValue.toString()
            }
            else if (autofillValue.isList) {
                // Only one of textValue and listValue is set; any other value kind leaves both at
                // their defaults.
                listValue = autofillValue.listValue
            }
        }

        // Runs last so that it sees the fallback hint too. For example, a field with no usable
        // hints and a password input variation gets the first password hint, and it is classed as
        // a password field unless that hint is also a username hint.
        classifyHints(hints)

    }


    internal class HintHelper {
        fun filterHints(hints: Array<String>?): MutableList<String> {
            if (hints == null) return mutableListOf()
            return hints.filter { isKnownHint(it) }.toMutableList()
        }

        fun isKnownHint(hint: String): Boolean {
            return FieldHints.allHints.any { it.equals(hint, ignoreCase = true) }
        }

        /**
         * The variations are enumerated values, not bit flags, so the variation bits of inputType
         * are compared whole. An empty hint list yields null.
         */
        fun hintForInputType(inputType: Int): String? = when (inputType and InputType.TYPE_MASK_VARIATION) {
            // Web and plain email variations both map to the first username hint.
            InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS -> FieldHints.usernameHints.firstOrNull()
            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD -> FieldHints.passwordHints.firstOrNull()

            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS -> FieldHints.usernameHints.firstOrNull()
            InputType.TYPE_TEXT_VARIATION_PASSWORD -> FieldHints.passwordHints.firstOrNull()



            else -> null
        }
    }

    companion object {
        internal val helper = HintHelper()
    }
}
