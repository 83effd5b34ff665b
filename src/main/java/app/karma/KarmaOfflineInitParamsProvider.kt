package app.karma

import android.content.Context
import app.config2.AppConfigReader
import app.settings.SettingsStore
import com.lantavia.evrovio.model.method.commands.KarmaMethods
import io.flutter.plugin.common.MethodCall

/**
 * Rebuilds the initKarmaAndroid call for an offline start: the ids come from the stored
 * initializeAndroid call, the display name and Karma URL from the app's config.json.
 */
internal class KarmaOfflineInitParamsProvider(
    private val appConfigReader: AppConfigReader,
    private val settingsStore: SettingsStore,
) {
    fun buildInitCall(context: Context): MethodCall {
        val appConfig = appConfigReader.readAppConfig(context)
        val storedInitCall = settingsStore.buildInitializeCall()
        val partnerId = (storedInitCall.argument<Any>("partnerId") as? String)
            .takeUnless { it.isNullOrEmpty() } ?: appConfig?.partnerId.orEmpty()
        val appId = (storedInitCall.argument<Any>("appId") as? String).orEmpty()
        // The same complete app id KarmaService falls back to when no sensor name is given.
        val sensorName = "$partnerId.$appId"

        val karmaConfig = mapOf(
            "sensorName" to sensorName,
            "appDisplayName" to appConfig?.appName.orEmpty(),
            "kURL" to appConfig?.karmaUrl,
        )
        return MethodCall(
            KarmaMethods.INIT_KARMA.getMethodName(),
            mapOf(
                "karmaConfig" to karmaConfig,
                "partnerId" to partnerId,
                "appId" to appId,
                "sensorName" to sensorName,
            )
        )
    }
}
