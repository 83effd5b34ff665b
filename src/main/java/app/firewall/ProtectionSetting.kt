package app.firewall

import com.lantavia.webprotectiondns.sdk.commands.IOpenCloseTrafficObserver
import com.lantavia.webprotectiondns.sdk.commands.ITrafficObserver

/**
 * Models protection changes as values. A full configuration carries enable and feature flags, ids,
 * metadata and both observer types, all off or null by default, while a separate case carries a
 * metadata-only update.
 */
sealed class ProtectionSetting {
    class ProtectionConfig(
        val isEnable: Boolean = false,
        val isFeatureRequest: Boolean = false,
        val productId: String? = null,
        val whitelistId: String? = null,
        val metadata: String? = null,
        val observer: ITrafficObserver? = null,
        val openCloseObserver: IOpenCloseTrafficObserver? = null
    ) : ProtectionSetting()

    class MetaDataSetting(val metaData: String?) : ProtectionSetting()
}
