package com.lantavia.applock.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioError

/**
 * All possible Errors that can occur while calling AppLock commands
 *
 * @see [EvroVioError]
 */
public sealed class AppLockError : EvroVioError() {

    /**
     * All PIN errors returns these values
     */
    sealed class PINError : AppLockError() {
        /**
         * Returned when the given PIN is empty or null
         */
        object PINIsNullOrEmpty : PINError()

        /**
         * Returned when the PIN contains letters
         */
        object PINContainsLetters : PINError()

        /**
         * Returned when the PIN is too short
         */
        object PINTooShort : PINError()

        /**
         * Returned when the PIN is too long
         */
        object PINTooLong : PINError()
    }

    /**
     * All Biometrics errors returns these values
     */
    sealed class BiometricsError : AppLockError() {
        /**
         * Returned when the device has no biometrics hardware
         */
        object HardwareNotAvailable : BiometricsError()
    }

    /**
     * All Snap Photo errors returns these values
     */
    sealed class SnapPhotoError : AppLockError() {
        /**
         * Returned when the device lacks the camera hardware
         */
        object HardwareNotAvailable : SnapPhotoError()

        /**
         * Returned when the Camera permission is missing
         */
        object MissingCameraPermission : SnapPhotoError()
    }

    /**
     * All Smart Unlock errors returns these values
     */
    sealed class SmartUnlockError : AppLockError() {
        /**
         * Returned when we can't get hold of the Bluetooth Manager in SystemServices
         */
        object BluetoothServiceNotAvailable : SmartUnlockError()

        /**
         * Returned when the current device doesn't offer Bluetooth adapters
         */
        object BluetoothHardwareNotAvailable : SmartUnlockError()

        /**
         * Returned when we don't have access to location permissions
         */
        object MissingLocationPermissions : SmartUnlockError()

        /**
         * Returned when we don't have access to Bluetooth permissions
         */
        object MissingBluetoothPermission : SmartUnlockError()

        /**
         * Returned when the current connected network is not a WiFi one
         */
        object NoWifiConnection : SmartUnlockError()

        /**
         * Returned when we can't get hold of the WiFi Manager in SystemServices
         */
        object WifiServiceNotAvailable : SmartUnlockError()
    }

    /**
     * Errors returned when trying to add the current app to the system battery
     * optimizations exclusion list.
     */
    sealed class BatteryOptimizationError : AppLockError() {
        /**
         * Current app is already ignoring battery optimizations
         */
        object AlreadyIgnoring : BatteryOptimizationError()

        /**
         * Battery Optimization is not available
         */
        object NotAvailable : BatteryOptimizationError()
    }
}
