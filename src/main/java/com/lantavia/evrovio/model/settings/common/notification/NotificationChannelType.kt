/*
 * Maps each channel category to the string ID stored in id, for example SECURITY to "security" and
 * APP_STATE to "appState".
 */
package com.lantavia.evrovio.model.settings.common.notification

enum class NotificationChannelType(val id: String) {
    APP_STATE("appState"),
    HIGH_PRIORITY("high_priority"),
    SECURITY("security"),
    PROTECTION_STATUS("protection_status"),
    FEATURE_ACTIVATION("feature_activation"),
}
