/*
 * Emits Location values as a Flow at a given interval; stopping is a separate call.
 */
package com.bd.android.shared.location

import android.location.Location
import kotlinx.coroutines.flow.Flow

interface LocationClient {
    class LocationException(message: String) : Exception(message)

    fun startLocationUpdates(interval: Long): Flow<Location>

    fun stopLocationUpdates()

}
