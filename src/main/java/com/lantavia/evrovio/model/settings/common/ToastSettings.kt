package com.lantavia.evrovio.model.settings.common

/**
 * Model class how to store the Toast settings.
 *
 * @param message           Text message that will appear as a toast
 * @param withShortLength   True to create a toast which will appear
 *                          for "a short" period of time, false otherwise.
 */
data class ToastSettings(
    val message: String,
    val withShortLength: Boolean,
)
