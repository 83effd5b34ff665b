/*
 * Contract for checking and sending commands and listing subscription features.
 */
package com.lantavia.evrovio.sdk.core

interface SDKManager {
    fun canSendCommand(cmd: Commands): Boolean
    fun sendCommand(cmd: Commands)

    fun getSubscriptionFeatures(): List<String>
}
