/*
 * Bridges the scam-alert SDK to this SDK's events and threat reporting. Once registerAlerts adds
 * the shared handler as an observer, each notification or SMS alert is converted into a
 * NotificationAlert or SMSAlert. Its unclean URLs are reported as threats on an IO coroutine, and
 * the converted alert is dispatched through EventDispatcher without waiting for that report. SDK
 * exceptions reach reportException, which logs them and forwards them to the configured crash
 * reporter. isNotificationActive starts protection with the scan toggles current at call time and
 * then pushes telemetry metadata.
 */
package app.zenlavex

import android.content.Context
import android.os.Build
import app.diagnostics.SdkLogger
import app.events.EventDispatcher
import app.valnotro.ZenlaVexListener
import app.tormedor.ZenlaVexHelper
import app.telvidor.ProtectionSettings
import app.telvidor.ProtectionType
import app.telvidor.SettingState
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.zenlavex.alerts.data.LambadaBelbeDexAlert
import com.lantavia.zenlavex.alerts.data.LambadaNotificationAlert
import com.lantavia.zenlavex.alerts.data.LambadaSMSAlert
import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl
import com.lantavia.zenlavex.sdk.commands.AppCategory
import com.lantavia.zenlavex.sdk.commands.NotificationAlert
import com.lantavia.zenlavex.sdk.commands.SCAM_ALERT
import com.lantavia.zenlavex.sdk.commands.SMSAlert
import com.lantavia.zenlavex.sdk.commands.SMSType
import com.lantavia.zenlavex.sdk.commands.ZenlaVexError
import com.lantavia.zenlavex.sdk.commands.ZenlaVexSettings
import com.lantavia.zenlavex.sdk.commands.URLAlert
import connect.login.ConnectHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import threat.report.ThreatBuilder
import threat.report.ThreatReporter

internal object ZenlaVexManager {

    /**
     * True between a registerAlerts call and the next unregisterAlerts call, so the observer is
     * never added or removed twice.
     */
    private var registered = false

    private val zenlaVexHandler = object : ZenlaVexListener {
        override fun onNotificationAlert(alert: LambadaNotificationAlert) {
            SdkLogger.debugWithTag("SCAM_ALERT", "onNotificationAlert -> data: $alert")
            val data = alert.convertNotificationAlert()

            // Clean alerts skip reporting but are still dispatched below.
            if (!data.isClean) {
                // Each unclean URL becomes one threat labelled notification and scam and typed by
                // its primary threat, so a URL with statuses phishing and malware is reported as
                // malware.
                val threats = data.urls.filterNot { it.isClean }.map {
                    ThreatBuilder(
                        "notification",
                        it.url,
                        it.statusMessage.getPrimaryThreat(),
                        "scam"
                    )
                        .withThreatSubtype("notification")
                        .getThreat()
                }
                // A fresh IO scope is created per alert, so reporting runs in the background and
                // the event below is dispatched without waiting; a failed report is only logged.
                CoroutineScope(Dispatchers.IO).launch {

                    when (val result = ThreatReporter.reportThreats(threats)) {
                        is EvroVioResponse.Success -> SdkLogger.debugWithTag("SCAM_ALERT", "onNotificationAlert -> reportMalware with success: ${result.response}")

                        is EvroVioResponse.Error -> SdkLogger.errorWithTag("SCAM_ALERT", "onNotificationAlert -> reportMalware with error: ${result.error}")
                    }
                }
            }

            EventDispatcher.dispatch(SCAM_ALERT.EVT_ON_NOTIFICATION_ALERT(data))
        }

        override fun onSmsAlert(alert: LambadaSMSAlert) {
            SdkLogger.debugWithTag("SCAM_ALERT", "onSmsAlert -> data: $alert")
            val data = alert.convertSmsAlert()
            // Same flow as notification alerts, with sms labels on each reported threat.
            if (!data.isClean) {
                val threats = data.urls.filterNot { it.isClean }.map {
                    ThreatBuilder(
                        "sms",
                        it.url,
                        it.statusMessage.getPrimaryThreat(),
                        "scam"
                    )
                        .withThreatSubtype("sms")
                        .getThreat()
                }
                CoroutineScope(Dispatchers.IO).launch {

                    when (val result = ThreatReporter.reportThreats(threats)) {
                        is EvroVioResponse.Success -> SdkLogger.debugWithTag("SCAM_ALERT", "onSmsAlert -> reportMalware with success: ${result.response}")

                        is EvroVioResponse.Error -> SdkLogger.errorWithTag("SCAM_ALERT", "onSmsAlert -> reportMalware with error: ${result.error}")
                    }
                }
            }
            EventDispatcher.dispatch(SCAM_ALERT.EVT_ON_SMS_ALERT(data))
        }

        override fun onBelbeDexAlert(alert: LambadaBelbeDexAlert) {
        }
    }

    /**
     * The JvmName keeps this extension from clashing with the private reportException(Exception)
     * member below, which would otherwise have the same JVM signature.
     */
    @JvmName("reportSdkException")
    private fun Exception.reportException() {
        val exception = this
        SdkLogger.errorWithTag("SCAM_ALERT", "Scam alert Exception from zenlavexSDK: ${exception.stackTraceToString()}")
        // The crash report is skipped without notice when there is no config or crash reporter.
        EvroVioProvider.config?.crashReporter?.report(this)
    }

    /**
     * Matching is exact and case-sensitive; null and any unlisted label map to OTHER.
     */
    private fun String?.toAppCategory() = when(this) {
        "Messaging" -> AppCategory.MESSAGING
        "SMS App" -> AppCategory.SMS_APP
        "Browser" -> AppCategory.BROWSER
        "Mail Client" -> AppCategory.MAIL_CLIENT
        "Social Media" -> AppCategory.SOCIAL_MEDIA
        else -> AppCategory.OTHER
    }

    /**
     * Only the exact string SMS_RECEIVED yields RECEIVED; every other value, including unknown
     * ones, is treated as SENT.
     */
    private fun String.toSmsType() = if (this == "SMS_RECEIVED") {
        SMSType.RECEIVED
    } else {
        SMSType.SENT
    }

    /**
     * The state is rebuilt from ZenlaVexSettings2 on every call, so it reflects the current scan
     * toggles.
     */
    fun buildFeatureState(): ProtectionSettings {
        val featuresState = ProtectionSettings().setState(
            ProtectionType.SMS_PROTECTION,
            if (ZenlaVexSettings2.getSmsScanStatus()) SettingState.ENABLED else SettingState.DISABLED
        ).setState(
            ProtectionType.NOTIFICATION_PROTECTION,
            if (ZenlaVexSettings2.getNotificationScanStatus()) SettingState.ENABLED else SettingState.DISABLED
        )
        return featuresState
    }

    /**
     * Nothing is sent when ConnectHelper returns null, and metadata that is not valid JSON is
     * logged rather than thrown.
     */
    fun setTelemetryMetadata(context: Context) {
        try {
            val metadata = ConnectHelper.getTelemetryMetadata()

            if (metadata != null) {
                val jsonObject = JSONObject(metadata)
                ZenlaVexHelper.sendJson(context, jsonObject)
            }
        } catch (e: JSONException) {
            SdkLogger.errorWithTag("SCAM_ALERT", "Error while setting telemetry metadata: ${e.message}")
        }
    }

    // Picks the most severe known threat type, falling back to the first reported one.
    fun List<String>?.getPrimaryThreat() : String {
        // The fixed order sets precedence, so a list of pua and phishing yields phishing, a list
        // holding only scam yields scam, and a null or empty list yields an empty string.
        for (protectionType in listOf("malware", "phishing", "fraud", "untrusted", "miner", "pua")) {
            if (this?.find { it == protectionType } != null) {
                return this.find { it == protectionType }.orEmpty()
            }
        }

        return this?.firstOrNull() ?: ""
    }

    fun isNotificationActive(context: Context): Boolean {
        val isStarted: Boolean
        // From API 26 protection starts with the notification and id from ZenlaVexSettings, while
        // older versions only connect the service; in both cases a non-null result counts as
        // started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isStarted =
                ZenlaVexHelper.startProtection(
                    context,
                    ZenlaVexSettings.notification,
                    ZenlaVexSettings.notificationId,
                    buildFeatureState()
                ) != null
        } else {
            isStarted =
                ZenlaVexHelper.connectService(
                    context,
                    buildFeatureState()
                ) != null
        }
        // Telemetry is sent whether or not the start succeeded.
        setTelemetryMetadata(context)

        return isStarted
    }

    /**
     * Reports availability as true without any check.
     */
    fun getAvailableResponse(): EvroVioResponse<Boolean, ZenlaVexError> {
        return EvroVioResponse.Success(true)
    }

    /**
     * The clean flag comes from allUrlsClean and the app category from the note label.
     */
    private fun LambadaNotificationAlert.convertNotificationAlert(): NotificationAlert {
        return NotificationAlert(
            content,
            allUrlsClean(),
            note.toAppCategory(),
            code,
            title,
            body,
            bigText,
            subtitle,
            timestamp,
            count,
            urls.toUrls()
        )
    }

    /**
     * Missing clustering status messages become an empty list, so SMSAlert always receives a
     * non-null list.
     */
    private fun LambadaSMSAlert.convertSmsAlert(): SMSAlert {
        return SMSAlert(
            content,
            text,
            sender,
            note.toAppCategory(),
            allUrlsClean(),
            start,
            type3.toSmsType(),
            simSlot,
            urls.toUrls(),
            isClustered,
            clustering.statusMessages?.toList() ?: mutableListOf(),
            isFlagged
        )
    }

    /**
     * A URL without a checker response gets null statusMessage and categories and domainGrey set
     * to false; a null statusMessage makes getPrimaryThreat return an empty string.
     */
    private fun Set<LambadaUrl>.toUrls(): List<URLAlert> = this.map {
            URLAlert(
                url = it.url,
                isClean = it.isClean,
                statusMessage = it.checkerResponse?.statusMessages?.toList(),
                domainGrey = it.checkerResponse?.isDomainGrey ?: false,
                categories = it.checkerResponse?.categories?.toList()
            )
        }

    /**
     * This plain member lets registerListener take a function reference and delegates to the
     * extension above.
     */
    private fun reportException(exception: Exception) {
        exception.reportException()
    }

    fun registerAlerts() {
        if (!registered) {
            SdkLogger.debugWithTag("SCAM_ALERT", "registerAlerts")
            ZenlaVexHelper.addObserver(zenlaVexHandler)
            // The exception callback is installed together with the observer and cleared with null
            // on unregister.
            ZenlaVexHelper.registerListener(this::reportException)
            registered = true
        }
    }

    fun unregisterAlerts() {
        if (registered) {
            SdkLogger.debugWithTag("SCAM_ALERT", "unregisterEvents")
            ZenlaVexHelper.removeObserver(zenlaVexHandler)
            ZenlaVexHelper.registerListener(null)
            registered = false
        }
    }
}
