/*
 * Walks every window of an autofill AssistStructure during construction, collecting hinted text
 * inputs into parallel lists and a hint-keyed map, and answers which hint families are present.
 * Because construction runs the whole traversal, a parcelled copy rebuilds the same collections
 * from the structure alone. The has* checks read only hintTokens, which addField fills with
 * lowercase hints, so fields that callers add later count too.
 */
package com.lantavia.loki_mobile_plugin.data.autofill.parsedstructure

import android.app.assist.AssistStructure
import android.os.Parcel
import android.os.Parcelable
import android.view.autofill.AutofillId
import autofill4.AutofillViewNode
import autofill2.FieldHints
import autofill2.HintMatcher
import java.util.Locale

class ParsedStructure(val structure: AssistStructure) : Parcelable {
    val parsedFields = mutableListOf<AutofillViewNode>()
    val autofillIds = mutableListOf<AutofillId>()
    val hintTokens = mutableListOf<String>()
    val packageName = structure.activityComponent.packageName
    var webDomain: String? = null
    /**
     * Each lowercase hint maps to every collected field that carries it, in traversal order; a
     * field with hints "Username" and "email" appears under both keys.
     */
    val fieldsByHint = mutableMapOf<String, MutableList<AutofillViewNode>>()

    /**
     * This sits after the collection declarations because Kotlin runs initializers in order, so an
     * earlier init would reach the lists before they exist.
     */
    init {
        traverseWindows()
    }

    fun addField(field: AutofillViewNode) {
        parsedFields.add(field)
        // Fields without an autofill id still go into parsedFields and the hint lookups, so
        // autofillIds can be shorter than parsedFields.
        field.autofillId?.let { autofillIds.add(it) }

        for (hint in field.hints) {
            // Locale.ROOT keeps matching independent of the device language, so "EMAIL" becomes
            // "email" even under a Turkish locale.
            val key = hint.lowercase(Locale.ROOT)
            hintTokens.add(key)
            fieldsByHint.getOrPut(key) { mutableListOf() }.add(field)
        }
    }

    fun hasRecognizedHints(): Boolean {
        return hasUsernameHints() || hasPasswordHints() || hasCreditCardHints()
    }

    fun hasCreditCardHints(): Boolean {
        return HintMatcher.containsAnyHint(FieldHints.creditCardHints, hintTokens)
    }

    /**
     * Despite the name, tests the personal-info hints: callers take it to pick the identity
     * filler, and password hints are already matched by hasUsernameHints (loginHints).
     */
    fun hasPasswordHints(): Boolean {
        return HintMatcher.containsAnyHint(FieldHints.personalInfoHints, hintTokens)
    }

    fun hasUsernameHints(): Boolean {
        return HintMatcher.containsAnyHint(FieldHints.loginHints, hintTokens)
    }

    // Walks the view tree, keeping text inputs (native or HTML) that carry autofill hints.
    fun collectFields(viewNode: AssistStructure.ViewNode?) {
        if (viewNode != null) {
            // Keeps the first domain met in depth-first order; later nodes cannot overwrite it.
            if (webDomain == null) {
                if (viewNode.webDomain != null) {
                    webDomain = viewNode.webDomain
                }
            }

            val className = viewNode.className
            val isTextInput = (className == "android.widget.EditText" || className == "android.widget.AutoCompleteTextView")
            val htmlTag = viewNode.htmlInfo?.tag?.lowercase(Locale.ROOT)

            if (isTextInput || htmlTag == "input") {
                val field = AutofillViewNode(viewNode)
                // Inputs with no hints are dropped entirely, so they never appear in any
                // collection.
                if (field.hints.isNotEmpty()) {
                    addField(field)
                }
            }

            for (i in 0 until viewNode.childCount) {
                collectFields(viewNode.getChildAt(i))
            }
        }
    }

    fun traverseWindows() {
        for (i in 0 until structure.windowNodeCount) {
            collectFields(structure.getWindowNodeAt(i).rootViewNode)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only the structure is written; the parcel constructor rebuilds the fields by traversing
        // it again.
        parcel.writeParcelable(structure, flags)
    }

    override fun describeContents(): Int = 0

    constructor(parcel: Parcel) : this(
        parcel.readParcelable(AssistStructure::class.java.classLoader)!!,
    )

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
     * unmarshalling looks up.
     */
    companion object CREATOR : Parcelable.Creator<ParsedStructure> {
        override fun createFromParcel(parcel: Parcel): ParsedStructure {
            return ParsedStructure(parcel)
        }

        override fun newArray(size: Int): Array<ParsedStructure?> {
            return arrayOfNulls(size)
        }

        fun create(structure: AssistStructure): ParsedStructure {
            return ParsedStructure(structure)
        }
    }
}
