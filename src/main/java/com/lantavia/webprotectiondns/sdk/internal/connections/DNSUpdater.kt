package com.lantavia.webprotectiondns.sdk.internal.connections

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bd.android.shared.BDUtils
import app.firewall.IdsManager

/**
 * Class used for triggering a DNS update when an internet connection is available.
 */
class DNSUpdater : BroadcastReceiver() {

    companion object {}

    /**
     * A null context is ignored. The repository updates only when internet is on and the whitelist
     * is enabled; otherwise the broadcast does nothing.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            if (BDUtils.isInternetOn(it)) {
                val idsManager = IdsManager
                if (idsManager.isWhitelistEnabled)
                    idsManager.repository.updateDNS(it)
            }
        }
    }
}
