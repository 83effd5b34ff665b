/*
 * Wraps a single Karma analytics instance behind one process-wide object, so callers never handle
 * Karma errors themselves. initKarma must run first: it runs the static Karma setup, stores the
 * partner and app ids and the sensor name, then creates the instance that every tracking and
 * settings method uses. Each of those methods catches its exception and reports it to
 * FirebaseLogger, so a failure or a call made before init yields no event rather than a crash.
 */
package com.lantavia.evrovio.datasource.services.commands

import android.content.Context
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.FirebaseLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.karma.Karma
import com.lantavia.karma.KarmaConfig
import java.util.concurrent.ConcurrentHashMap

object KarmaService {

    /**
     * Assigned only at the end of a successful initKarma; reading it earlier throws
     * UninitializedPropertyAccessException, which the Exception handlers below catch.
     */
    private lateinit var karma: com.lantavia.karma.Karma
    /**
     * These three stay empty until initKarma stores them; sensorName is attached to every tracked
     * event.
     */
    private var partnerId: String = ""
    private var appId: String = ""
    private var sensorName: String = ""

    /**
     * Catches Throwable rather than Exception, so Errors also end in onResult(false); the karma
     * field still holds its instance afterwards.
     */
    fun disposeKarma(onResult: (Boolean) -> Unit) {
        try {
            Karma.dispose()
            onResult.invoke(true)
        } catch (t: Throwable) {
            FirebaseLogger.trackNonFatal(t)
            DebugLogger.e("$PLUGIN_TAG disposeKarma", "failed", t)
            onResult.invoke(false)
        }
    }

    fun flushKarma() {
        try {
            karma.flush()
        } catch (ex: Exception) {
            FirebaseLogger.trackNonFatal(ex)
        }
    }

    /**
     * Null only when both ids are empty; otherwise they are joined with a dot even if one is
     * empty, e.g. partnerId "p1" and appId "" give "p1.".
     */
    fun getCompleteAppId(): String? {
        return if (partnerId.length == 0 && appId.length == 0) {
            null
        } else {
            "$partnerId.$appId"
        }
    }

    fun initKarma(
        context: Context,
        karmaConfig: KarmaConfig,
        isStaging: Boolean,
        partnerId: String,
        appId: String,
        sensorName: String,
        onResult: (Boolean) -> Unit
    ) {
        try {
            // Static setup comes first; if it throws, the ids stay unchanged and no instance is
            // created.
            Karma.init(context, karmaConfig, isStaging)
            this.partnerId = partnerId
            this.appId = appId
            // An empty sensorName falls back to the joined ids, e.g. "p1" and "a2" give "p1.a2";
            // with both ids empty it stays "".
            this.sensorName =
                sensorName.ifEmpty(
                    {
                        return@ifEmpty getCompleteAppId() ?: ""
                    }
                )
            DebugLogger.i(
                "$PLUGIN_TAG initKarma",
                "Karma init successful with partnerId $partnerId and appId $appId and sensorName $sensorName"
            )

            // Created only after the static init succeeds; a failure here still leaves the field
            // unset.
            karma = Karma()
            DebugLogger.i("$PLUGIN_TAG initKarma", "Karma instance created")
            onResult.invoke(true)
        } catch (t: Throwable) {
            FirebaseLogger.trackNonFatal(t)
            DebugLogger.e("$PLUGIN_TAG initKarma", "failed", t)
            onResult.invoke(false)
        }
    }

    /**
     * Reports disabled (false) whenever the call throws, including before initKarma.
     */
    fun isKarmaReportsEnabled(): Boolean {
        return try {
            karma.isKarmaReportsEnabled()
        } catch (ex: Exception) {
            FirebaseLogger.trackNonFatal(ex)
            false
        }
    }

    fun setKarmaAnalyticsCollectionEnabled(state: Boolean) {
        try {
            karma.setKarmaAnalyticsCollectionEnabled(state)
        } catch (ex: Exception) {
            FirebaseLogger.trackNonFatal(ex)
        }
    }

    fun trackEvent(
        eventName: String,
        extra: Map<String, Any>?,
        sendEvenIfAurOff: Boolean
    ) {
        try {
            // The extras are copied into a new ConcurrentHashMap, so later changes to the caller's
            // map do not reach the queued event; null extras stay null.
            karma.trackEvent(
                eventName,
                sensorName,
                extra?.let { ConcurrentHashMap<String, Any>(it) },
                sendEvenIfAurOff
            )
        } catch (ex: Exception) {
            FirebaseLogger.trackNonFatal(ex)
        }
    }

    fun trackEventNow(
        eventName: String,
        extra: Map<String, Any>?,
        sendEvenIfAurOff: Boolean
    ) {
        try {
            // Shapes the arguments the same way as trackEvent; only the Karma method called
            // differs.
            karma.trackEventNow(
                eventName,
                sensorName,
                extra?.let { ConcurrentHashMap<String, Any>(it) },
                sendEvenIfAurOff
            )
        } catch (ex: Exception) {
            FirebaseLogger.trackNonFatal(ex)
        }
    }

    fun trackSettingsChanged(
        feature: String,
        settingName: String,
        settingNewValue: String,
        reason: String?,
        settingOldValue: String?,
        source: String?,
        sendEvenIfAurOff: Boolean
    ) {
        try {
            // All values are passed through unchanged; nullable reason, old value and source go on
            // as null.
            karma.trackSettingsChanged(
                feature,
                settingName,
                settingNewValue,
                reason,
                settingOldValue,
                source,
                sendEvenIfAurOff
            )
        } catch (ex: Exception) {
            FirebaseLogger.trackNonFatal(ex)
        }
    }

}
