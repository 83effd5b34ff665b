/*
 * Holds three optional listeners in a process-wide singleton. Each query calls one listener's
 * canStart on a background coroutine and passes the answer to a callback. Each setter replaces its
 * listener, and an unset listener yields true.
 */
package com.lantavia.evrovio.sdk.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object TunnelBridge {
    interface TunnelBridgeListener {
        suspend fun canStart(): Boolean
    }

    private var nccBridgeListener: TunnelBridgeListener? = null
    private var vpnBridgeListener: TunnelBridgeListener? = null
    private var wpBridgeListener: TunnelBridgeListener? = null

    /**
     * Callbacks run on Dispatchers.Default threads, not the caller's thread, so UI work needs a
     * hop to the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    fun setNCCListener(listener: TunnelBridgeListener) {
        nccBridgeListener = listener
    }

    fun setVPNListener(listener: TunnelBridgeListener) {
        vpnBridgeListener = listener
    }

    fun setWPListener(listener: TunnelBridgeListener) {
        wpBridgeListener = listener
    }


    fun startVPN(result: (Boolean) -> Unit) {
        scope.launch {
            // Consults the listener registered through setWPListener, not setVPNListener.
            result(wpBridgeListener?.canStart() ?: true)
        }
    }


    fun stopNCC(result: (Boolean) -> Unit) {
        scope.launch {
            result(nccBridgeListener?.canStart() ?: true)
        }
    }

    fun disconnectFromVpnIfNecessary(result: (Boolean) -> Unit) {
        scope.launch {
            result(vpnBridgeListener?.canStart() ?: true)
        }
    }
}
