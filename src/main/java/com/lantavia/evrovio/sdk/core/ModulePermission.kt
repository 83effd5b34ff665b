/*
 * Describes a permission a module needs: its keys, description and whether it is mandatory.
 */
package com.lantavia.evrovio.sdk.core

interface ModulePermission {
    val keys: List<String>
    val description: String
    val isMandatory: Boolean
}
