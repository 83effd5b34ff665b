package com.lantavia.karma

import analytics2.AnalyticsEvent
import android.content.Context
import android.database.sqlite.SQLiteDatabaseLockedException
import app.util2.ObjectUtils
import com.bd.android.connect.subscriptions.SubscriptionManager
import com.bd.android.shared.BDUtils
import com.bd.android.shared.SharedUtils
import com.lantavia.karma.cache.Event
import com.lantavia.karma.cache.EventsDB
import com.lantavia.karma.cache.EventsDao
import com.lantavia.karma.http.request.CommonFields
import com.lantavia.karma.http.request.getSubscriptionLevel
import com.lantavia.karma.http.request.getSubscriptionType
import com.lantavia.karma.keepalive.KeepAliveExtraData
import com.lantavia.karma.keepalive.ProductKeepAliveHandler
import com.lantavia.karma.managers.EventsCachingManager
import com.lantavia.karma.managers.SettingsManager
import connect.login.ConnectHelper
import connect.login.ConnectLoginManager
import events.EventsManager
import events.EventsTracker
import java.util.concurrent.ConcurrentHashMap

private const val TAG = "ECManager"

class Karma {

    /**
     * Repository that stores and sends the events
     */
    private var repo: EventsRepo = EventsRepo.getInstance()


    private val eventsTracker = object : EventsTracker {

        override fun trackEvent(event: AnalyticsEvent) {
            // ConcurrentHashMap rejects null values, so null event fields are stored as empty
            // strings instead of throwing.
            val fields = ConcurrentHashMap<String, Any>()
            event.fields.forEach { (key, value) ->
                fields[key] = ObjectUtils.firstNonNull(value, "")
            }

            // A missing or non-String sensor_name falls back to the configured default.
            val sensorName = event.fields["sensor_name"] as? String ?: Configuration.defaultSensorName
            this@Karma.trackEvent(event.name, sensorName, fields)
        }

        override fun trackEventNow(event: AnalyticsEvent) {
            val fields = ConcurrentHashMap<String, Any>()
            event.fields.forEach { (key, value) ->
                fields[key] = ObjectUtils.firstNonNull(value, "")
            }

            val sensorName = event.fields["sensor_name"] as? String ?: Configuration.defaultSensorName
            this@Karma.trackEventNow(event.name, sensorName, fields)
        }

    }

    private fun addBdProductVersion(extra: Map<String, Any>?): MutableMap<String, Any> {
        val fields = extra?.toMutableMap() ?: mutableMapOf()
        fields["bd_product_version"] = BD_PRODUCT_VERSION
        return fields
    }

    /**
     * Add app_id and depending on the subscription field subscription_type and bundle_id
     */
    private fun addExtraFields(eventName : String, extra: Map<String, Any>?): Map<String, Any> {
        var res: Map<String, Any>? = extra ?: mapOf()
        res = res?.let { addBdProductVersion(it) }
        // Steps run in order: product version, then fingerprint, then subscription info. Each
        // copies the map.
        return addSubscriptionInfo(eventName, addFingerprint(res))
    }

    private fun addFingerprint(extra: Map<String, Any>?): MutableMap<String, Any> {
        val fields = extra?.toMutableMap() ?: mutableMapOf()
        if (ConnectHelper.isLoggedIn() && ConnectLoginManager.isInitialized()) {
            ConnectLoginManager.requireInstance().getSettingsToken()?.let { fields["fingerprint"] = it }
        }
        return fields
    }

    private fun addSubscriptionInfo(eventName : String, extra: Map<String, Any>?): MutableMap<String, Any> {
        val fields = extra?.toMutableMap() ?: mutableMapOf()

        // Both trackEvent paths put a String sensor_name before this, so the default is used only
        // for other callers.
        val sensorName = fields["sensor_name"] as String?
                ?: Configuration.defaultSensorName

        // Keep-alive events never get subscription fields. The others get them only when logged in
        // and both managers are initialised.
        if (eventName != "bd_product_keep_alive" && ConnectHelper.isLoggedIn() && ConnectLoginManager.isInitialized() && SubscriptionManager.isInitialized()) {


            val sm = SubscriptionManager.getInstance()
            // A caller-supplied subscription_type is kept, and bundle_id is then not added either.
            if (extra?.get("subscription_type") == null) {
                val licenseMsg = sm.getLicenseMessage(sensorName)
                val licenseStatus = sm.getLicenseStatus(sensorName)

                fields["subscription_type"] = getSubscriptionType(licenseMsg, licenseStatus)
                fields["bundle_id"] = sm.getDeviceMergeToken(sensorName)
            }

            // subscription level is added only when the subscription provides one for this app
            if (extra?.get("subscription_level") == null && sm.isSubscriptionLevelAvailable(sensorName)) {
                fields["subscription_level"] = getSubscriptionLevel(sm, sensorName)
            }
            
        }

        // app_id is always overwritten with the sensor name, even if the caller passed one.
        fields["app_id"] = sensorName

        return fields
    }

    /**
     * Manually flush events to cloud
     */
    fun flush() {
        if (isKarmaReportsEnabled()) {
            // Nothing is sent while reports are disabled, even on a manual flush.
            repo.ioThread { sendEvents() }
        }
    }

    /**
     * Karma Reports Preference tells the user if he wants or not to send analytics data.
     *
     * @return true if the user opted-in, false otherwise
     */
    fun isKarmaReportsEnabled(): Boolean {
        return SettingsManager.getKarmaReportsStatus()
    }

    /**
     * Enables or disables karma reports
     */
    fun setKarmaAnalyticsCollectionEnabled(state: Boolean) {
        SettingsManager.setKarmaReportsStatus(state)
    }

    /**
     * Tracks the event and puts it in the queue to be sent when the next flush is scheduled
     *
     * @param eventName  which one of the valid events
     * @param sensorName which one of the valid sensors
     * @param extra      Events data in the form of a map of field names and values
     */
    fun trackEvent(eventName: String, sensorName: String, extra: ConcurrentHashMap<String, Any>?, sendEvenIfAurOff: Boolean = false) {
        // sendEvenIfAurOff bypasses the user's opt-out.
        if (sendEvenIfAurOff || isKarmaReportsEnabled()) {
            // The caller's map is copied, not mutated. The sensorName argument replaces any
            // sensor_name already in it.
            var data = extra ?: mapOf()

            data = data.toMutableMap().apply {
                this["sensor_name"] = sensorName
            }

            // Extra fields are computed on the repo IO thread, so subscription lookups stay off
            // the caller's thread.
            repo.ioThread { saveEvent(eventName, addExtraFields(eventName, data)) }
        }
    }

    /**
     * Tracks the event and sends it to the server at once
     *
     * @param eventName  which one of the valid events
     * @param sensorName which one of the valid sensors
     * @param extra      Events data in the form of a map of field names and values
     */
    fun trackEventNow(eventName: String, sensorName: String, extra: ConcurrentHashMap<String, Any>?, sendEvenIfAurOff: Boolean = false) {
        if (sendEvenIfAurOff || isKarmaReportsEnabled()) {

            var data = extra ?: mapOf()
            data = data.toMutableMap().apply {
                put("sensor_name", sensorName)
            }

            repo.ioThread { sendEvent(eventName, addExtraFields(eventName, data)) }
        }
    }

    fun trackSettingsChanged(feature: String, settingName: String, settingNewValue: String, reason: String? = null, settingOldValue: String? = null, source: String? = null, sendEvenIfAurOff: Boolean = false) {
        if (sendEvenIfAurOff || isKarmaReportsEnabled()) {

            repo.ioThread {
                // The event is built on the IO thread because checking for an existing copy
                // touches the database.
                val event: Event? = getNewSettingsChangedEvent(feature, settingName, settingNewValue, reason, settingOldValue, source)

                // a null event means it is already stored in the db
                if (event != null) {
                    saveEvent(event)
                } else {
                    BDUtils.logDebugDebug(TAG, "Event is already added to db")
                }
            }
        }
    }

    companion object {
        lateinit var BD_PRODUCT_VERSION: String

        private var isInitialized = false
        private var isDefaultInit = false

        @JvmStatic
        @JvmOverloads
        fun init(context: Context, karmaConfig: KarmaConfig, isStaging : Boolean = false) {
            if (isInitialized && isDefaultInit) {
                return
            }

            // One-time setup runs only on the first init. A repeated init only reloads
            // configuration, staging flag and tracker. BD_PRODUCT_VERSION is lateinit and must be
            // set here before any event reads it.
            if (!isInitialized) {
                BD_PRODUCT_VERSION = BDUtils.getRunningAppVersionName(context)
                EventsDB.init(context)
                // The repo takes the DAO, so EventsDB has to be initialised first.
                EventsRepo.init(EventsDB.getInstance().eventsDao(), context)
                EventsCachingManager.init(context)
                SettingsManager.init(context)
            }

            // CommonFields.init reads Configuration.bdDisplayName and appContext, and IS_STAGING
            // is set just before it, so this order must be kept.
            Configuration.getInstance(context).load(karmaConfig)
            CommonFields.IS_STAGING = isStaging
            CommonFields.init(context, Configuration.bdDisplayName, Configuration.appContext)


            if (Configuration.productKeepAlive) {
                ProductKeepAliveHandler.scheduleKeepAliveRequest(context)
            }

            // Register the events tracker so that tracked events are logged through Karma
            EventsManager.setTracker(Karma().eventsTracker)

            isInitialized = true
            // The default-init flag marks only the call initDefault makes, so a later full init
            // still reloads the configuration.
            isDefaultInit = false
        }

        @JvmOverloads
        @JvmStatic
        fun initDefault(context: Context, appId: String, isStaging : Boolean = false) {

            if (!isInitialized) {
                isDefaultInit = true
                val appName = SharedUtils.getAppNameFromPackage(context, context.packageName)
                init(context, KarmaConfig(appId, appName), isStaging)
            }
        }

        @JvmStatic
        fun dispose() {
            try {
                // Events are dropped while holding the same lock EventsDao exposes for database
                // access.
                synchronized(EventsDao.dbLock) {
                    EventsDB.getInstance().eventsDao().dropEvents()
                }

            } catch (e: SQLiteDatabaseLockedException) {
                EventsRepo.logAndReport("dispose() - Caught SQLiteDatabaseLockedException when trying to perform dao.dropEvents(event) -> process name = ${EventsDao.processName}}")
                // On a locked database the repo and isInitialized are left as they were, so init
                // still skips setup and a later dispose can retry.
                return
            }

            EventsRepo.dispose()
            // Clearing the flag makes the next init redo the database, repo and settings setup.
            isInitialized = false
        }

        @JvmStatic
        fun setProductKeepAliveExtraData(keepAliveExtraData: KeepAliveExtraData) {
            ProductKeepAliveHandler.setExtraData(keepAliveExtraData)
        }
    }
}
