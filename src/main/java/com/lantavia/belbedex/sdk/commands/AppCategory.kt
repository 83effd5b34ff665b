/*
 * Fixed set of app kinds held in each ChatAlert's appCategory field.
 */
package com.lantavia.belbedex.sdk.commands

enum class AppCategory {
    MAIL_CLIENT, SMS_APP, MESSAGING, SOCIAL_MEDIA, BROWSER, OTHER
}
