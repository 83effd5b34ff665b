/*
 * Reads the config.json asset into an AppConfig with Moshi and answers partner and app-id
 * questions from it; each query opens and parses the asset again, and nothing is cached between
 * calls.
 */
package app.config2

import android.content.Context
import com.squareup.moshi.Moshi
import com.lantavia.evrovio.model.app_config.AppConfig
import com.lantavia.evrovio.util.openAsset

class AppConfigReader(private val moshi: Moshi) {

    fun readAppConfig(context: Context): AppConfig? = openAsset(CONFIG_JSON, context)
        ?.let { moshi.adapter(AppConfig::class.java).fromJson(it) }

    fun isPartnerModule(module: String, context: Context): Boolean =
        readAppConfig(context)?.partnerModules?.contains(module) == true

    fun readPartnerId(context: Context): String? = readAppConfig(context)?.partnerId

    fun isAllowedAppId(targetAppId: String, context: Context): Boolean {
        val moduleConfig = readAppConfig(context)

        // The result is true if targetAppId equals appIdAndroid or is in either additional id
        // list; a null config or a null list counts as no match, so it gives false.
        return moduleConfig?.appIdAndroid == targetAppId
                || moduleConfig?.additionalFeatureAppIdsAndroid?.contains(targetAppId) == true
                || moduleConfig?.additionalManagementAppIds?.contains(targetAppId) == true
    }

    companion object {
        private const val CONFIG_JSON = "config.json"
    }
}
