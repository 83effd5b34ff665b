/*
 * Describes the threat URL alert overlay: its id, optional detail action ids for SMS, notification
 * and chat alerts, the app name, and two theme settings.
 */
package com.lantavia.evrovio.zenlavex.internal.model.settings.feature

import com.lantavia.evrovio.model.settings.common.OverlayThemeSettings

data class ZenlaVexUrlAlertOverlaySettings(
    val id : Int,
    val viewSmsThreatUrlDetailsActionId: Int?,
    val viewNotificationThreatUrlDetailsActionId: Int?,
    val viewChatAlertThreatUrlDetailsActionId: Int?,
    val appName: String,
    val themeSettings: ZenlaVexUrlAlertThemeSettings,
    val commonThemeSettings: OverlayThemeSettings
)
