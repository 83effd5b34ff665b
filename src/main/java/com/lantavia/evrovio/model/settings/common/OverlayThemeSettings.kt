package com.lantavia.evrovio.model.settings.common

/**
 * Model class how to store the Theme setting.
 *
 * @param appCompatDialogThemeStyleResName - The name of the resource of type style.
 * For example for Theme that inherits Theme.AppCompat.NoActionBar.FullScreen
 * use string "Theme_AppCompat_NoActionBar_FullScreen".
 *
 * @param appCompatDialogThemeStyleResDefType - The  defined resource type for
 * this style. For example: "style".
 *
 */
data class OverlayThemeSettings(
    val appCompatDialogThemeStyleResName: String,
    val appCompatDialogThemeStyleResDefType: String
)
