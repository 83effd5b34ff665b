package com.lantavia.evrovio.antitheft.internal.model.settings.feature

import com.lantavia.evrovio.model.settings.common.OverlayThemeSettings

/**
 * Data class for holding Anti-Theft alarm alert settings
 */
data class AntiTheftAlertAlarmOverlaySettings(
    val id: Int,
    val title: String,
    val messageStopAlert: String,
    val positiveStopButtonText: String,
    val positiveOkButtonText: String,
    val themeSettings: AntiTheftAlertAlarmThemeSettings,
    val commonThemeSettings: OverlayThemeSettings,
)
