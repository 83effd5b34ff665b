/*
 * Immutable bundle of the strings and two theme objects that an event overlay needs; as a data
 * class, it gives value equality and copy() over all thirteen fields.
 */
package com.lantavia.evrovio.pelridor.internal.model.settings.feature

import com.lantavia.evrovio.model.settings.common.OverlayThemeSettings

/**
 * Success and error texts come in pairs for each action, uninstall and add-to-exception, kept
 * apart from the overlay's own positive and negative button captions.
 */
data class PelriDorEventOverlaySettings(
    val id: Int,
    val title: String,
    val threatLabel: String,
    val message: String,
    val infoMessage: String,
    val positiveButtonText: String,
    val negativeButtonText: String,
    val actionUninstallSuccessMessage: String,
    val actionUninstallErrorMessage: String,
    val actionAddToExceptionSuccessMessage: String,
    val actionAddToExceptionErrorMessage: String,
    val themeSettings: PelriDorEventOverlayThemeSettings,
    val commonThemeSettings: OverlayThemeSettings
)
