package com.bd.android.shared.location

import android.location.Location
import u30.e_2

interface LocationClient {
    class LocationException(message: String) : Exception()

    /**
     * Starts updates requested every interval; stopLocationUpdates ends them.
     */
    fun startLocationUpdates(interval: Long): e_2<Location>

    fun stopLocationUpdates()

}
