/*
 * Maps an SDK response error to the app's AppLockErrorType. Only Feature errors that carry an
 * AppLockError get a type: the listed cases map one to one, any other AppLockError becomes
 * UNKNOWN_ERROR, and every other input yields null.
 */
package com.lantavia.evrovio.applock.bridge.model.error

import com.lantavia.applock.sdk.commands.AppLockError
import com.lantavia.evrovio.bridge.sdkmodules.model.error.AppLockErrorCodeResolver
import com.lantavia.evrovio.model.error.AppLockErrorType
import com.lantavia.evrovio.sdk.core.EvroVioResponseError

internal class AppLockErrorCodeResolverImpl : AppLockErrorCodeResolver {
	override fun getErrorType(error: EvroVioResponseError<*>): AppLockErrorType? {
		if (error is EvroVioResponseError.Feature<*>) {
			if (error.error is AppLockError) {
				// The cast cannot fail because the check above guarantees an AppLockError.
				// Branches match by equality, and the two HardwareNotAvailable cases differ by
				// parent, so BiometricsError.HardwareNotAvailable and
				// SnapPhotoError.HardwareNotAvailable map to distinct types.
				when (error.error as AppLockError) {
					AppLockError.BiometricsError.HardwareNotAvailable -> return AppLockErrorType.BIOMETRICS_HARDWARE_NOT_AVAILABLE
					AppLockError.PINError.PINContainsLetters -> return AppLockErrorType.PIN_CONTAINS_LETTERS
					AppLockError.PINError.PINIsNullOrEmpty -> return AppLockErrorType.PIN_IS_NULL_OR_EMPTY
					AppLockError.PINError.PINTooShort -> return AppLockErrorType.PIN_TOO_SHORT
					AppLockError.PINError.PINTooLong -> return AppLockErrorType.PIN_TOO_LONG
					AppLockError.SmartUnlockError.NoWifiConnection -> return AppLockErrorType.WIFI_NO_WIFI_CONNECTION
					AppLockError.SmartUnlockError.MissingLocationPermissions -> return AppLockErrorType.WIFI_MISSING_LOCATION_PERMISSIONS
					AppLockError.SmartUnlockError.WifiServiceNotAvailable -> return AppLockErrorType.WIFI_SERVICE_NOT_AVAILABLE
					AppLockError.SmartUnlockError.BluetoothServiceNotAvailable -> return AppLockErrorType.BLUETOOTH_SERVICE_NOT_AVAILABLE
					AppLockError.SmartUnlockError.MissingBluetoothPermission -> return AppLockErrorType.MISSING_BLUETOOTH_PERMISSION
					AppLockError.SnapPhotoError.HardwareNotAvailable -> return AppLockErrorType.SNAP_PHOTO_HARDWARE_NOT_AVAILABLE
					AppLockError.SnapPhotoError.MissingCameraPermission -> return AppLockErrorType.SNAP_PHOTO_MISSING_CAMERA_PERMISSION
					// Unknown error type
					else -> return AppLockErrorType.UNKNOWN_ERROR
				}
			} else {
				// A Feature error from another feature yields null rather than UNKNOWN_ERROR,
				// which marks it as outside AppLock.
				return null
			}
		} else {
			// Errors that are not Feature errors also yield null.
			return null
		}
	}
}
