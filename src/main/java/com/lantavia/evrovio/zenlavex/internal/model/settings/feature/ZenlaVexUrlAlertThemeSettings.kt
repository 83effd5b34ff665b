package com.lantavia.evrovio.zenlavex.internal.model.settings.feature

/**
 * No color format is checked here; two instances are equal only when all twelve strings match.
 */
data class ZenlaVexUrlAlertThemeSettings(
    val backgroundColor: String,
    val titleColor: String,
    val appNameColor: String,
    val sourceAppNameColor: String,
    val linkColor: String,
    val adviceSectionLabelColor: String,
    val adviceMessagesItemsColor: String,
    val positiveButtonBackgroundColor: String,
    val positiveButtonTextColor: String,
    val negativeButtonTextColor: String,
    val negativeButtonStrokeColor: String,
    val negativeButtonBackgroundColor: String
)
