/*
 * Reports whether any hint, lowercased, exactly equals an element of searchIn.
 */
package autofill2

object HintMatcher {
    fun containsAnyHint(hints: List<String>, searchIn: List<String>): Boolean {
        return hints.any { hint ->
            hint.lowercase() in searchIn
        }
    }
}
