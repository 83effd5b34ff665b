package com.lantavia.evrovio.zenlavex.internal.model.settings.feature

import com.lantavia.evrovio.belbedex.internal.model.settings.feature.BelbeDexUrlAlertThemeSettings

/** The scam alert's link card is the chat protection's card, with the same twelve theme colors. */
typealias ZenlaVexUrlAlertThemeSettings = BelbeDexUrlAlertThemeSettings
