package com.lantavia.evrovio.model.error

import com.lantavia.evrovio.model.error.mapper.ErrorCode

enum class AppLockErrorType(val code: String) : ErrorCode {
    BIOMETRICS_HARDWARE_NOT_AVAILABLE("biometricsHardwareNotAvailable"),
    PIN_CONTAINS_LETTERS("pinContainsLetters"),
    PIN_IS_NULL_OR_EMPTY("pinIsNullOrEmpty"),
    PIN_TOO_SHORT("pinTooShort"),
    PIN_TOO_LONG("pinTooLong"),
    WIFI_NO_WIFI_CONNECTION("wifiNoWifiConnection"),
    WIFI_MISSING_LOCATION_PERMISSIONS("wifiMissingLocationPermissions"),
    WIFI_SERVICE_NOT_AVAILABLE("wifiServiceNotAvailable"),
    BLUETOOTH_SERVICE_NOT_AVAILABLE("bluetoothServiceNotAvailable"),
    MISSING_BLUETOOTH_PERMISSION("missingBluetoothPermission"),
    SNAP_PHOTO_HARDWARE_NOT_AVAILABLE("snapPhotoHardwareNotAvailable"),
    SNAP_PHOTO_MISSING_CAMERA_PERMISSION("snapPhotoMissingCameraPermission"),
    UNKNOWN_ERROR("unknownError");

    override val errorCode: String
        get() = code
}
