/*
 * Connects the ZenlaVex chat-scanning SDK to the app's chat protection commands. On start, the SDK
 * gets a state read through BelbeDexPrefs. An observer and an exception handler are then
 * registered, and each chat alert becomes a ChatAlert. That ChatAlert is sent through
 * EventDispatcher and, when unclean, also reported as threats in the background. Enable and
 * disable toggle the observer and push the new state to the SDK, while prefs keep the saved
 * status; allow-list calls forward non-empty URLs to the SDK's stored list.
 */
package belbedex

import android.content.Context
import android.os.Build
import app.valnotro.ZenlaVexListener
import app.diagnostics.SdkLogger
import app.events.EventDispatcher
import app.tormedor.ZenlaVexHelper
import app.telvidor.ProtectionSettings
import app.telvidor.ProtectionType
import app.telvidor.SettingState
import com.bd.android.shared.accessibility.BdAccessibilityService
import com.lantavia.belbedex.sdk.commands.AppCategory
import com.lantavia.belbedex.sdk.commands.CHAT_PROTECTION
import com.lantavia.belbedex.sdk.commands.ChatAlert
import com.lantavia.belbedex.sdk.commands.BelbeDexError
import com.lantavia.belbedex.sdk.commands.BelbeDexPermission
import com.lantavia.belbedex.sdk.commands.BelbeDexSettings
import com.lantavia.belbedex.sdk.commands.Source
import com.lantavia.belbedex.sdk.commands.URLAlert
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.zenlavex.alerts.data.LambadaBelbeDexAlert
import com.lantavia.zenlavex.alerts.data.LambadaNotificationAlert
import com.lantavia.zenlavex.alerts.data.LambadaSMSAlert
import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl
import connect.login.ConnectHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import threat.report.Threat
import threat.report.ThreatBuilder
import threat.report.ThreatReporter

internal object BelbeDexManager {

    private const val TAG = "CHAT_PROTECTION"

    /**
     * Added by registerListener, so it receives SDK alerts only between registerAlerts and
     * unregisterAlerts.
     */
    private val alertListener = object : ZenlaVexListener {
        override fun onBelbeDexAlert(alert: LambadaBelbeDexAlert) {
            SdkLogger.debug(
                TAG,
                "onBelbeDexAlert -> data: $alert"
            )
            // The three chat message kinds are built, reported and dispatched; CHAT_APP_FG only
            // forwards content and note as a protected-app event; any other type2 is dropped.
            when (alert.type2) {
                "CHAT_MSG_UNKNOWN",
                "CHAT_MSG_RECEIVED",
                "CHAT_MSG_SENT" -> {
                    val chatAlert = buildChatAlert(alert)
                    // Runs before dispatch without delaying it, since reportMalware launches its
                    // reporting call in a coroutine.
                    reportMalware(chatAlert)
                    EventDispatcher.dispatch(CHAT_PROTECTION.EVT_CHAT_ALERT(chatAlert))
                }

                "CHAT_APP_FG" -> {
                    EventDispatcher.dispatch(CHAT_PROTECTION.EVT_SOCIAL_APP_PROTECTED(alert.content, alert.note))
                }

                else -> {}
            }
        }

        // Notification and SMS alerts are received but ignored by this module.
        override fun onNotificationAlert(alert: LambadaNotificationAlert) {}
        override fun onSmsAlert(alert: LambadaSMSAlert) {}
    }

    /**
     * Installed as the ZenlaVex exception handler. Exceptions are always logged, and are
     * forwarded only when a config with a crash reporter exists.
     */
    private fun reportException(e: Exception) {
        e.printStackTrace()
        SdkLogger.error(
            TAG,
            "Chat Protection Exception from zenlavexSDK: $e"
        )
        EvroVioProvider.config?.apply {
            crashReporter?.report(e)
        }
    }

    /**
     * Removes the observer and handler, then pushes DISABLED to the SDK. With updateUserPref true,
     * setProtectionStatus(false) pushes DISABLED again and saves false. With false the saved
     * status is left as it was, so a later initZenlaVexSdk still reads the old value.
     */
    fun disableBelbeDex(updateUserPref: Boolean): EvroVioResponse<Unit, BelbeDexError> {
        unregisterAlerts()
        SdkLogger.debug(TAG, "setBelbeDexEnabled false in ZenlaVex SDK")
        ZenlaVexHelper.registerCallback(EvroVioProvider.context, ProtectionSettings().setState(ProtectionType.CHAT_PROTECTION, SettingState.DISABLED))
        if (updateUserPref) {
            BelbeDexPrefs.setProtectionStatus(false)
        }
        return EvroVioResponse.Success(Unit)
    }

    /**
     * The service is stopped before listeners are registered and the status saved.
     * setProtectionStatus also pushes ENABLED to the ZenlaVex SDK.
     */
    fun enableBelbeDex(): EvroVioResponse<Unit, BelbeDexError> {
        ZenlaVexHelper.stopService(EvroVioProvider.context.applicationContext)
        registerAlerts()
        BelbeDexPrefs.setProtectionStatus(true)
        SdkLogger.debug(TAG, "setBelbeDexEnabled true in ZenlaVex SDK")
        return EvroVioResponse.Success(Unit)
    }

    private fun registerListener() {
        ZenlaVexHelper.addObserver(alertListener)
    }

    /**
     * Sets the exception handler first, then adds the observer; unregisterAlerts undoes both in
     * the same order.
     */
    fun registerAlerts() {
        SdkLogger.debug(TAG, "registerAlerts")
        setExceptionHandler()
        registerListener()
    }

    private fun setExceptionHandler() {
        ZenlaVexHelper.registerListener { e -> reportException(e) }
    }

    /**
     * Adds a URL to the Allowed List.
     * param: url -> URL to be added in the Allowed List
     */
    fun allowUrl(url: String): EvroVioResponse<Unit, BelbeDexError> {
        // Empty input returns an EmptyUrl error without calling the SDK; any other string is
        // passed as-is, with no format check.
        if (url.isEmpty()) {
            return EvroVioResponse.Error(EvroVioResponseError.Feature(BelbeDexError.EmptyUrl))
        }
        ZenlaVexHelper.addNumber(EvroVioProvider.context, url)
        return EvroVioResponse.Success(Unit)
    }

    /**
     * Remove an URL from the Allowed List.
     * param: url -> URL that should be removed from the Allowed List
     */
    fun revokeUrl(url: String): EvroVioResponse<Unit, BelbeDexError> {
        // Same guard as allowUrl: empty input is rejected before the SDK is called.
        if (url.isEmpty()) {
            return EvroVioResponse.Error(EvroVioResponseError.Feature(BelbeDexError.EmptyUrl))
        }
        ZenlaVexHelper.removeNumber(EvroVioProvider.context, url)
        return EvroVioResponse.Success(Unit)
    }

    private fun unregisterListener() {
        ZenlaVexHelper.removeObserver(alertListener)
    }

    fun unregisterAlerts() {
        SdkLogger.debug(TAG, "unregisterAlerts")
        clearExceptionHandler()
        unregisterListener()
    }

    /**
     * Clears only the SDK's stored allow list; the saved protection status in BelbeDexPrefs is not
     * touched.
     */
    fun clearState() {
        ZenlaVexHelper.clearNumbers(EvroVioProvider.context)
    }

    /**
     * Only the accessibility service is checked, so the list is either empty or holds
     * ACCESSIBILITY alone.
     */
    fun getMissingPermissions(): EvroVioResponse<List<BelbeDexPermission>, BelbeDexError> {
        val missing = arrayListOf<BelbeDexPermission>()
        if (!BdAccessibilityService.isAccessibilitySettingsOn(EvroVioProvider.context)) {
            missing.add(BelbeDexPermission.ACCESSIBILITY)
        }
        return EvroVioResponse.Success(missing)
    }

    /**
     * Reports availability unconditionally; no device or permission check is made here.
     */
    fun isAvailable(): EvroVioResponse<Boolean, BelbeDexError> {
        return EvroVioResponse.Success(true)
    }

    /**
     * Maps type2 to a Source, falling back to NONE. Within this object it is only reached for the
     * three chat types, so alertListener never produces NONE.
     */
    private fun buildChatAlert(data: LambadaBelbeDexAlert): ChatAlert {
        val source = when (data.type2) {
            "CHAT_MSG_UNKNOWN" -> Source.SOCIAL_MEDIA_UI_UNKNOWN
            "CHAT_MSG_RECEIVED" -> Source.SOCIAL_MEDIA_UI_RECEIVED
            "CHAT_MSG_SENT" -> Source.SOCIAL_MEDIA_UI_SENT
            else -> Source.NONE
        }
        return ChatAlert(
            data.allUrlsClean(),
            data.note.toAppCategory(),
            data.urls.toUrlAlerts(),
            source,
            data.content,
            data.start
        )
    }

    /**
     * Keeps the set's iteration order. A URL with no checkerResponse gets null status messages and
     * categories and a grey flag of false.
     */
    private fun Set<LambadaUrl>.toUrlAlerts(): List<URLAlert> {
        val urlAlerts = arrayListOf<URLAlert>()
        this.forEach {
            urlAlerts.add(
                URLAlert(
                    it.url,
                    it.isClean,
                    it.checkerResponse?.statusMessages?.toList(),
                    it.checkerResponse?.isDomainGrey ?: false,
                    it.checkerResponse?.categories?.toList()
                )
            )
        }
        return urlAlerts
    }

    /**
     * Matching is exact and case-sensitive: null, or a label such as "browser", yields OTHER.
     */
    private fun String?.toAppCategory(): AppCategory {
        return when (this) {
            "Messaging" -> AppCategory.MESSAGING
            "Social Media" -> AppCategory.SOCIAL_MEDIA
            "SMS App" -> AppCategory.SMS_APP
            "Mail Client" -> AppCategory.MAIL_CLIENT
            "Browser" -> AppCategory.BROWSER
            else -> AppCategory.OTHER
        }
    }

    /**
     * A clean alert reports nothing. Otherwise each unclean URL becomes one chat/scam threat whose
     * type comes from getThreatType.
     */
    private fun reportMalware(chatAlert: ChatAlert) {
        if (!chatAlert.isClean) {
            val threats = arrayListOf<Threat>()
            chatAlert.urls.forEach {
                if (!it.isClean) {
                    val threat = ThreatBuilder(
                        "chat",
                        it.url,
                        getThreatType(it.statusMessage),
                        "scam"
                    ).withThreatSubtype("chat")
                        .getThreat()
                    threats.add(threat)
                }
            }

            // Each alert gets a fresh scope on the Default dispatcher that is never cancelled. The
            // result is only logged, so failures don't reach the caller.
            CoroutineScope(Dispatchers.Default).launch {
                val response = ThreatReporter.reportThreats(threats)
                when (response) {
                    is EvroVioResponse.Success -> {
                        SdkLogger.debug(
                            TAG,
                            "onBelbeDexAlert -> reportMalware with success: ${response.response}"
                        )
                    }

                    is EvroVioResponse.Error -> {
                        SdkLogger.error(
                            TAG,
                            "onBelbeDexAlert -> reportMalware with error: ${response.error}"
                        )
                    }
                }
            }
        }
    }

    /**
     * Picks by ThreatType declaration order, not list order: for ["phishing", "malware"], MALWARE
     * is checked first, so "malware" is returned. With no known type, the first message is
     * returned, e.g. ["spam"] gives "spam"; a null or empty list gives an empty string.
     */
    private fun getThreatType(threatType: List<String>?): String {
        ThreatType.entries.forEach {
            threatType?.find { threat ->
                threat == it.type
            }?.apply {
                return this
            }
        }

        return threatType?.firstOrNull().orEmpty()
    }


    /**
     * migrateLegacyState may also push state to the SDK, save it and send CMD_START when a legacy
     * key is found, so this is not a pure read.
     */
    private fun getFeatureState(): ProtectionSettings {
        val isEnabled = BelbeDexPrefs.migrateLegacyState()
        val state =
            if (isEnabled) SettingState.ENABLED else SettingState.DISABLED
        return ProtectionSettings().setState(ProtectionType.CHAT_PROTECTION, state)
    }

    fun initZenlaVexSdk(context: Context): Boolean {
        SdkLogger.debug(TAG, "initZenlaVexSDK")
        // Android O and later start protection with BelbeDexSettings' notification and id; older
        // versions use connectService. Either path counts as started when the helper returns
        // non-null.
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ZenlaVexHelper.startProtection(
                context,
                BelbeDexSettings.notif,
                BelbeDexSettings.notifId,
                this.getFeatureState()
            ) != null
        } else {
            ZenlaVexHelper.connectService(context, this.getFeatureState()) != null
        }
        // Metadata is sent whether or not the SDK started.
        setTelemetryMetadata(context)
        return started
    }

    /**
     * Returns the SDK's stored list as-is, without filtering.
     */
    fun getAllowedUrls(): EvroVioResponse<List<String>, BelbeDexError> {
        return EvroVioResponse.Success(
            ZenlaVexHelper.getStoredNumbers(EvroVioProvider.context)
        )
    }

    private fun clearExceptionHandler() {
        // Registering null replaces the handler set by setExceptionHandler.
        ZenlaVexHelper.registerListener(null)
    }

    fun setTelemetryMetadata(context: Context) {
        try {
            // Null metadata skips sending. A string that isn't valid JSON throws JSONException,
            // which is logged and swallowed.
            val metadata = ConnectHelper.getTelemetryMetadata() ?: return
            ZenlaVexHelper.sendJson(context, JSONObject(metadata))
        } catch (e: JSONException) {
            SdkLogger.error(
                TAG,
                "Error while setting telemetry metadata: " + e.message
            )
        }
    }
}
