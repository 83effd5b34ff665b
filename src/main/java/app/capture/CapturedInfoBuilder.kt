/*
 * Turns a ParsedStructure's parsed fields into a CapturedInfo, keeping each field's autofill type
 * and text value.
 */
package app.capture

import com.lantavia.loki_mobile_plugin.data.autofill.parsedstructure.ParsedStructure

internal class CapturedInfoBuilder(private val structure: ParsedStructure) {

    internal fun toCapturedInfo(): CapturedInfo = CapturedInfo(fields = collectFields())

    /**
     * Fields with a blank autofillType are dropped, and the rest keep their order.
     */
    private fun collectFields(): List<CapturedFieldInfo> = structure.parsedFields
        .filter { it.autofillType.isNotBlank() }
        .map { CapturedFieldInfo(type = it.autofillType, data = it.textValue) }
}
