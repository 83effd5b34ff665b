/*
 * Groups what the threat URL alert overlay needs: an id, optional detail-view action ids for each
 * alert source, an app name, and both feature-specific and shared theme settings.
 */
package com.lantavia.evrovio.belbedex.internal.model.settings.feature

import com.lantavia.evrovio.model.settings.common.OverlayThemeSettings

data class BelbeDexUrlAlertOverlaySettings(
	val id: Int,
	val viewSmsThreatUrlDetailsActionId: Int?,
	val viewNotificationThreatUrlDetailsActionId: Int?,
	val viewChatAlertThreatUrlDetailsActionId: Int?,
	val appName: String,
	val themeSettings: BelbeDexUrlAlertThemeSettings,
	val commonThemeSettings: OverlayThemeSettings
)
