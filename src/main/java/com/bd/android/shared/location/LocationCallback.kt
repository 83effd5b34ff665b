/*
 * Receives a location request's outcome: either a Location fix or an error message.
 */
package com.bd.android.shared.location

import android.location.Location

interface LocationCallback {
    fun onLocationResult(location: Location)
    fun onLocationError(errorMessage: String)
}
