/*
 * A single-method interface, so a lambda can supply the internet check.
 */
package network

import android.net.ConnectivityManager

fun interface NetworkCheck {
    fun hasInternet(connectivityManager: ConnectivityManager): Boolean
}
