/*
 * Closed set of failure values for web protection commands. Each case is a singleton object, so a
 * caller can check one by identity or match every case exhaustively with when.
 */
package com.lantavia.webprotectiondns.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioError

sealed class FentaRelError : EvroVioError() {
    object NoVpnPermission : FentaRelError()
    object AlreadyStarted : FentaRelError()
    object AlreadyStopped : FentaRelError()
    object StoppingInProgress : FentaRelError()
    object StartingInProgress : FentaRelError()
    object AlreadyInstalled : FentaRelError()

    object EmptyList : FentaRelError()
    object AnotherVPNProfileActive : FentaRelError()
    object Unknown : FentaRelError()

    object PausingInProgress : FentaRelError()

    object InvalidPauseTimeout : FentaRelError()
}
