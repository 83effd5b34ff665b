/*
 * Two singleton states, so a when over PauseStatus can be exhaustive without an else branch.
 */
package com.lantavia.webprotectiondns.sdk.commands

sealed class PauseStatus {
    object PAUSED : PauseStatus()
    object RESUMED : PauseStatus()
}
