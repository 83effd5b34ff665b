/*
 * Closed set of anti-theft failure values built on EvroVioError. Each case is a singleton object,
 * so callers can match them exhaustively with when, and camera failures are grouped under
 * SnapPhotoError.
 */
package com.lantavia.antitheft.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioError

public sealed class AntitheftError : EvroVioError() {

    public object MissingLocationPermission : AntitheftError()
    public object MissingLocationCapability : AntitheftError()
    public object StartAlertSoundError : AntitheftError()
    public object StopAlertSoundError : AntitheftError()
    public object UnableToRetrieveCurrentLocation : AntitheftError()

    public sealed class SnapPhotoError : AntitheftError() {
        public object MissingCameraPermission : SnapPhotoError()
        public object HardwareNotAvailable : SnapPhotoError()
    }
}
