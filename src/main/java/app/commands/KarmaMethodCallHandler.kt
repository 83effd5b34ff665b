/*
 * Routes method-channel calls to a KarmaService. The method name is mapped to a KarmaMethods
 * value, arguments are read with safe casts and fallback defaults, and the matching service call
 * is made. Init and dispose reply from the service's callback, so their result can arrive later,
 * while the other branches reply before returning. Only NOT_SUPPORTED returns false. For the
 * analytics-state call, the SettingsStore is written only when isFlutterCall is true.
 */
package app.commands

import android.content.Context
import com.squareup.moshi.Moshi
import app.settings.SettingsStore
import com.lantavia.evrovio.datasource.services.commands.KarmaService
import com.lantavia.evrovio.model.method.commands.KarmaMethods
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.karma.KarmaConfig
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

class KarmaMethodCallHandler(
    private val service: KarmaService,
    private val context: Context,
    private val moshi: Moshi,
    private val settingsStoreManager: SettingsStore
) : MethodCallHandler {


    /**
     * Returns true when a branch took the call, even if that branch then reports an error through
     * result.
     */
    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        isFlutterCall: Boolean
    ): Boolean {
        // This when is an expression with no else branch, so it must cover every KarmaMethods
        // value, and adding a value requires adding a branch here.
        return when (KarmaMethods.fromString(call.method)) {

            KarmaMethods.INIT_KARMA -> {
                // A config that cannot be parsed is reported as invalid below
                val config = try {
                    // The argument map is turned into JSON text for Moshi. If karmaConfig is
                    // absent or is not a map, the text "{}" is parsed instead.
                    moshi.adapter(KarmaConfig::class.java).fromJson(
                        ((call.argument<Any>("karmaConfig") as? Map<*, *>)
                            ?.let { JSONObject(it) } ?: JSONObject()).also {
                            DebugLogger.i("$PLUGIN_TAG initKarma karmaConfig", it.toString())
                        }.toString()
                    )
                } catch (e: Exception) {
                    // Any parse exception becomes a null config, which falls into the
                    // invalid-config branch below.
                    DebugLogger.e("$PLUGIN_TAG initKarma ", "initKarma parse error", e)
                    null
                }
                if (config != null) {
                    // If an optional argument is missing or has the wrong type, isStaging becomes
                    // false and the three strings become empty.
                    service.initKarma(
                        context,
                        config,
                        (call.argument<Any>("isStaging") as? Boolean) ?: false,
                        (call.argument<Any>("partnerId") as? String).orEmpty(),
                        (call.argument<Any>("appId") as? String).orEmpty(),
                        (call.argument<Any>("sensorName") as? String).orEmpty()
                    ) { success ->
                        if (success) {
                            // The reply is sent from inside the callback, so the Flutter side
                            // waits until the service reports success or failure.
                            result.success(true)
                            DebugLogger.i("$PLUGIN_TAG initKarma", "Karma Initialization successful")
                        } else {
                            result.error("-1", "Karma Initialization failed", null)
                            DebugLogger.e("$PLUGIN_TAG initKarma", "Karma Initialization failed")
                        }
                    }
                } else {
                    result.error("-1", "Karma Invalid KarmaConfig", null)
                    DebugLogger.e("$PLUGIN_TAG initKarma", "Karma Invalid KarmaConfig")
                }
                // Returning true means the call was taken, not that it succeeded. Failures reach
                // Flutter as error code "-1".
                true
            }

            KarmaMethods.DISPOSE_KARMA -> {
                // Follows the same pattern as init: the reply depends on the callback's success
                // flag.
                service.disposeKarma { success ->

                    if (success) {
                        result.success(true)
                        DebugLogger.i("$PLUGIN_TAG disposeKarma", "Karma Dispose successful")
                    } else {
                        result.error("-1", "Karma Dispose failed", null)
                        DebugLogger.e("$PLUGIN_TAG disposeKarma", "Karma Dispose failed")
                    }
                }
                true
            }

            KarmaMethods.FLUSH_KARMA -> {
                // No success flag is returned here, so true is sent to Flutter unless flushKarma
                // throws.
                service.flushKarma()
                DebugLogger.i("$PLUGIN_TAG flushKarma", "Karma flush successful")
                result.success(true)
                true
            }

            KarmaMethods.IS_KARMA_REPORTS_ENABLED -> {
                val isEnabled = service.isKarmaReportsEnabled()
                // The service's Boolean is sent to Flutter as the result value.
                result.success(isEnabled)
                DebugLogger.i("$PLUGIN_TAG isKarmaReportsEnabled", "Karma isKarmaReportsEnabled: $isEnabled")
                true
            }


            KarmaMethods.SET_KARMA_ANALYTICS_COLLECTION_ENABLED -> {
                // Only Flutter-originated calls are written to the settings store. Calls with
                // isFlutterCall false change the service but leave the store as it is.
                if(isFlutterCall) {
                    settingsStoreManager.setState(call)
                }
                ((call.argument<Any>("state") as? Boolean) ?: false).also {
                    // A missing or non-Boolean state is treated as false. For example, a state of
                    // "yes" disables collection.
                    service.setKarmaAnalyticsCollectionEnabled(it)
                    result.success(true)
                    DebugLogger.i(
                        "$PLUGIN_TAG setKarmaAnalyticsCollectionEnabled ",
                        "incoming state: $it"
                    )
                }
                true
            }

            // eventName falls back to "" and sendEvenIfAurOff to false. extra stays null when it
            // is absent or not a map. The nested also blocks only bind these values.
            KarmaMethods.TRACK_EVENT -> {
                ((call.argument<Any>("eventName") as? String) ?: "").also { eventName ->
                    (call.argument<Any>("extra") as? Map<String, Any>).also { extra ->
                        ((call.argument<Any>("sendEvenIfAurOff") as? Boolean) ?: false).also { sendEvenIfAurOff ->
                            service.trackEvent(eventName, extra, sendEvenIfAurOff)
                            result.success(true)
                            DebugLogger.i("$PLUGIN_TAG trackEvent ",
                                "trackEvent eventName: $eventName, extra: $extra, sendEvenIfAurOff: $sendEvenIfAurOff"
                            )
                        }
                    }
                }
                true
            }

            // Reads its arguments exactly as TRACK_EVENT does, but passes them to trackEventNow.
            KarmaMethods.TRACK_EVENT_NOW -> {
                ((call.argument<Any>("eventName") as? String) ?: "").also { eventName ->
                    (call.argument<Any>("extra") as? Map<String, Any>).also { extra ->
                        ((call.argument<Any>("sendEvenIfAurOff") as? Boolean) ?: false).also { sendEvenIfAurOff ->
                            service.trackEventNow(eventName, extra, sendEvenIfAurOff)
                            result.success(true)
                            DebugLogger.i("$PLUGIN_TAG trackEventNow ",
                                "trackEventNow eventName: $eventName, extra: $extra, sendEvenIfAurOff: $sendEvenIfAurOff"
                            )
                        }
                    }
                }
                true
            }

            KarmaMethods.TRACK_SETTINGS_CHANGED -> {
                // A value that is not a String becomes "" rather than being converted. For
                // example, a settingNewValue of 3 is sent as "".
                val feature = (call.argument<Any>("feature") as? String) ?: ""
                val settingName = (call.argument<Any>("settingName") as? String) ?: ""
                val settingNewValue = (call.argument<Any>("settingNewValue") as? String) ?: ""
                val reason = (call.argument<Any>("reason") as? String) ?: ""
                val settingOldValue = (call.argument<Any>("settingOldValue") as? String) ?: ""
                val source = (call.argument<Any>("source") as? String) ?: ""
                val sendEvenIfAurOff = (call.argument<Any>("sendEvenIfAurOff") as? Boolean) ?: false
                // These arguments are passed by position, so their order must match the service
                // method's parameter order.
                service.trackSettingsChanged(
                    feature,
                    settingName,
                    settingNewValue,
                    reason,
                    settingOldValue,
                    source,
                    sendEvenIfAurOff
                )
                result.success(true)
                DebugLogger.i("$PLUGIN_TAG trackEventNow ",
                    "trackSettingsChanged feature: $feature, settingName: $settingName, settingNewValue: $settingNewValue, reason: $reason, settingOldValue: $settingOldValue, source: $source" +
                            " sendEvenIfAurOff: $sendEvenIfAurOff")
                true
            }

            // The result is left unanswered, so whoever called this handler can respond to the
            // call.
            KarmaMethods.NOT_SUPPORTED -> false
        }

    }
}
