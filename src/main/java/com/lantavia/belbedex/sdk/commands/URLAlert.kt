/*
 * Holds one URL's check result; both list fields may be null.
 */
package com.lantavia.belbedex.sdk.commands

data class URLAlert(
    val url: String,
    val isClean: Boolean,
    val statusMessage: List<String>?,
    val domainGrey: Boolean,
    val categories: List<String>?
)
