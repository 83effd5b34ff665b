/*
 * Fixed set of app kinds that each NotificationAlert stores in its appCategory field.
 */
package com.lantavia.zenlavex.sdk.commands

enum class AppCategory {
    MAIL_CLIENT, SMS_APP, MESSAGING, SOCIAL_MEDIA, BROWSER, OTHER
}
