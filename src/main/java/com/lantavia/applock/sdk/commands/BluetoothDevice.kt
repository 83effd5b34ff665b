/*
 * A Bluetooth device by name and MAC address, with connected and trusted flags.
 */
package com.lantavia.applock.sdk.commands

data class BluetoothDevice(
    val name: String,
    val macAddress: String,
    val isConnected: Boolean,
    val isTrusted: Boolean
)
