/*
 * Holds a URL's check result with optional messages and categories.
 */
package com.lantavia.zenlavex.sdk.commands

data class URLAlert(
    val url: String,
    val isClean: Boolean,
    val statusMessage: List<String>?,
    val domainGrey: Boolean,
    val categories: List<String>?
)
