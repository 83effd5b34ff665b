package com.lantavia.evrovio.pelridor.internal.model.settings.feature

/**
 * Theme settings (resource names and colors) for the app anomaly event overlay.
 */
data class PelriDorEventOverlayThemeSettings(
    val titleIconResName: String,
    val titleIconResDefType: String,
    val backgroundColor: String,
    val titlesColor: String,
    val threatLabelColor: String,
    val messagesColor: String,
    val infoMessagesIconResName: String,
    val infoMessagesIconResDefType: String,
    val infoMessagesColor: String,
    val infoMessagesBackgroundColor: String,
    val infoMessagesStrokeColor: String,
    val positiveButtonBackgroundColor: String,
    val positiveButtonTextColor: String,
    val negativeButtonBackgroundColor: String,
    val negativeButtonTextColor: String,
    val negativeButtonStrokeColor: String,
    val fallbackThreatResIconName: String?,
    val fallbackThreatIconResDefType: String?
)
