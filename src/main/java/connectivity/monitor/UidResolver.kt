package connectivity.monitor

import android.content.Context

/**
 * Finds which app owns a connection seen by the VPN service; created with the service's context.
 */
class UidResolver(private val context: Context)
