/*
 * Holds, as constants, the string keys for three partner modules.
 */
package com.lantavia.evrovio.util

object PartnerModulesUtils {
    const val ACCOUNT_PRIVACY: String = "acc_privacy"
    const val SECUREPASS: String = "securepass"
    const val DWM: String = "dwm"
}
