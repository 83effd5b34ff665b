package com.lantavia.evrovio.antitheft.internal.model.settings.feature

/**
 * Data class for holding Anti-Theft alarm alert theme settings
 */
data class AntiTheftAlertAlarmThemeSettings(
    val titleIconResName: String,
    val titleIconResDefType: String,
    val backgroundColor: String,
    val titlesColor: String,
    val messagesColor: String,
    val positiveButtonBackgroundColor: String,
    val positiveButtonTextColor: String,
)
