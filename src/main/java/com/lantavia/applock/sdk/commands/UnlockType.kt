package com.lantavia.applock.sdk.commands

/**
 * Types of authentication mechanisms that can unlock a protected app.
 */
enum class UnlockType {
    /**
     * Unlock using device biometrics.
     */
    BIOMETRICS,

    /**
     * Unlock using the AppLock PIN.
     */
    PIN,

    /**
     * Unlock until the device screen locks.
     */
    UNTIL_SCREEN_LOCK,

    /**
     * Unlock for a brief period after the user exits the app.
     */
    BRIEF_EXIT,

    /**
     * Unlock based on a trusted Wi-Fi network.
     */
    TRUSTED_WIFI,

    /**
     * Unlock based on a trusted Bluetooth device.
     */
    TRUSTED_BLUETOOTH_DEVICE
}
