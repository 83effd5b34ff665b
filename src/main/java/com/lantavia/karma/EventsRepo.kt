/*
 * Stores events in a local table and sends them to a remote karma endpoint, through one shared
 * instance created by init and released by dispose. An event either goes straight out with
 * sendEvent and is stored only when the send reports an error, or is stored with saveEvent, which
 * also enqueues a delayed sync. sendEvents later reads the stored events, sends them as one batch
 * through sync, and deletes those the reply lets it drop. Every DAO access is wrapped in
 * synchronized(EventsDao.dbLock), and reply handlers run on an IO coroutine after the calling
 * method has returned.
 */
package com.lantavia.karma

import android.content.Context
import android.database.sqlite.SQLiteDatabaseLockedException
import com.bd.android.shared.BDUtils
import com.bd.android.shared.SharedUtils
import com.lantavia.karma.cache.Event
import com.lantavia.karma.cache.EventsDao
import com.lantavia.karma.http.request.KarmaEvent
import com.lantavia.karma.http.request.Params
import com.lantavia.karma.http.request.RequestBody
import com.lantavia.karma.http.response.ResponseBody
import com.lantavia.karma.managers.EventManager
import com.lantavia.karma.managers.SettingsManager
import com.lantavia.karma.work.cancelDelayedSync
import com.lantavia.karma.work.enqueueDelayedSync
import connect.login.ConnectHelper
import connect.login.ConnectLoginMelnoRex
import app.cloud.service.SharedMelnoRex
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import time.Clock
import settings3.AppSettings
import json.JsonPayload

internal class EventsRepo(
    private val dao: EventsDao,
    private val context: Context
) {
    /**
     * Builds settings-change events for getNewSettingsChangedEvent and gets the same DAO as the
     * repository.
     */
    private var eventsManager: EventManager = EventManager(dao)

    private val DEFAULT_SERVICE = "karma/input"
    private val JWT_SERVICE = "connect/karma_proxy"

    /**
     * Only builds the event through eventsManager and returns it, possibly null; nothing is stored
     * or sent here.
     */
    fun getNewSettingsChangedEvent(
        feature: String,
        settingName: String,
        settingNewValue: String,
        reason: String? = null,
        settingOldValue: String? = null,
        source: String? = null
    ): Event? = eventsManager.createSettingsChangedEvent(feature, settingName, settingNewValue, reason, settingOldValue, source)

    /**
     * With the karma URL equal to AppSettings.serverUrl, a logged-in user and JWT enabled, this
     * yields connect/karma_proxy. The same URL without login or with JWT off yields karma/input,
     * and any other karma URL yields an empty string.
     */
    private fun getService(): String = if(SettingsManager.getKarmaUrl()==AppSettings.serverUrl) {
        if (ConnectHelper.isLoggedIn() && AppSettings.isJwtEnabled) {
            JWT_SERVICE
        } else {
            DEFAULT_SERVICE
        }
    }
    else {
        ""
    }

    fun saveEvent(eventName: String, extra: Map<String, Any>?) {
        var extraToSave: String? = null
        if (extra != null) {
            // serializeNulls writes null fields as JSON null instead of omitting them.
            GsonBuilder().serializeNulls().create().toJson(extra).also { extraToSave = it }
        }
        // Delegates to saveEvent(Event), which also schedules the delayed sync; a null extra is
        // stored as null.
        saveEvent(Event(eventName, extra = extraToSave))
    }

    /**
     * Sends one event at once without storing it first; the handler runs later on an IO coroutine,
     * so this returns before the reply.
     */
    fun sendEvent(eventName: String, extra: Map<String, Any>?) {
        val event = if (extra != null) KarmaEvent(eventName, additionalParams = extra) else KarmaEvent(eventName)
        val list = listOf(event)
        sync(list) { response ->
            if (response.error != null) {
                try {
                    logAndReport("sendEvent() - Before dao.insertEvent()" + " - event = " + event + "; " + "process name = " + EventsDao.processName)

                    synchronized(EventsDao.dbLock) {
                        // Here extra holds the whole KarmaEvent serialized to JSON, not only the
                        // extra map, and unlike saveEvent no delayed sync is enqueued.
                        dao.insertEvent(
                            Event(
                                name = eventName,
                                time = event.time,
                                extra = GsonBuilder().serializeNulls().create().toJson(event)
                            )
                        )
                    }
                } catch (ex: SQLiteDatabaseLockedException) {
                    logAndReport("sendEvent() - Caught SQLiteDatabaseLockedException when trying to perform dao.insertEvent(event)" + " -> " + "event: " + event + "; " + "process name = " + EventsDao.processName)
                } catch (ex: Exception) {
                    // Other insert failures are only reported, and are dropped silently when no
                    // crash reporter is set.
                    SharedUtils.getCrashReporter()?.report(ex)
                }
            }
        }

    }

    fun sendEvents() {
        var eventsList: List<KarmaEvent>
        try {
            synchronized(EventsDao.dbLock) {
                // extra is parsed back from JSON into a map; with Gson's untyped map parsing,
                // numbers come back as Double.
                eventsList = dao.getEventsList(Clock.now()).map { event: Event ->
                    KarmaEvent(
                        name = event.name,
                        time = event.time,
                        additionalParams = GsonBuilder().serializeNulls().create().fromJson(
                            event.extra,
                            MutableMap::class.java
                        ) as MutableMap<String, Any>?
                    )
                }
            }

        } catch (ex: SQLiteDatabaseLockedException) {
            logAndReport("sendEvents() - Caught SQLiteDatabaseLockedException when trying to perform dao.getEventsList(event)" + " -> " + "process name = " + EventsDao.processName)
            // When the read hits a locked database nothing is sent, and the rows stay for a later
            // call.
            return
        }

        sync(eventsList) { response ->
            if (response.error != null && response.error?.message == null && response.error?.data == null) {
                return@sync
            }
            var removalExceptionOccurred = false
            if (response.error != null) {
                val eventsWithError: MutableList<Map<String, Any>?> = ArrayList()
                // Collects the events the server names in events_error and matches them against
                // the batch by map equality. For example, with a batch of three and one listed,
                // the other two are deleted and the listed one stays stored.
                if (response.error?.data != null && response.error?.data?.events_error != null) {
                    for (eventError in response.error?.data?.events_error!!) {
                        if (eventError.event != null) {
                            eventsWithError.add(eventError.event)
                        }
                    }
                }
                try {
                    val filteredList = eventsList.filter { event -> !eventsWithError.contains(event) }
                    for (event in filteredList) {
                        synchronized(EventsDao.dbLock) {
                            dao.deleteEvent(
                                eventName = event.name,
                                eventTime = event.time
                            )
                        }
                    }

                    // The flag is set here too, so after this first pass the handler returns. The
                    // all-events pass below then runs only for a successful reply, or when a
                    // generic exception hit with no crash reporter.
                    removalExceptionOccurred = true
                } catch (ex: SQLiteDatabaseLockedException) {
                    logAndReport("sendEvents() - Caught SQLiteDatabaseLockedException when trying to perform dao.deleteEvent(event) 1" + " -> " + "process name = " + EventsDao.processName)
                    removalExceptionOccurred = true
                } catch (ex: Exception) {
                    // Without a crash reporter the flag stays false, so the loop below still tries
                    // to delete every event.
                    val crashReporter = SharedUtils.getCrashReporter()
                    if (crashReporter != null) {
                        removalExceptionOccurred = true
                        crashReporter.report(ex)
                    }
                }

                if (removalExceptionOccurred) {
                    return@sync
                }
            }
            // Each sent event is deleted by name and time, and each failure is handled on its own,
            // so one bad row does not stop the rest.
            for (event in eventsList) {
                try {
                    synchronized(EventsDao.dbLock) { dao.deleteEvent(event.name, event.time) }
                } catch (ex: SQLiteDatabaseLockedException) {
                    logAndReport("sendEvents() - Caught SQLiteDatabaseLockedException when trying to perform dao.deleteEvent(event) 2" + " -> " + "process name = " + EventsDao.processName)
                } catch (ex: Exception) {
                    SharedUtils.getCrashReporter()?.report(ex)
                }
            }
        }
    }

    /**
     * The sync is enqueued only after the insert returns; a locked database skips both, and other
     * exceptions propagate to the caller.
     */
    fun saveEvent(event: Event) {
        try {
            logAndReport("saveEvent() - Before dao.insertEvent()" + " - event = " + event + "; " + "process name = " + EventsDao.processName)

            synchronized(EventsDao.dbLock) { dao.insertEvent(event) }

            enqueueDelayedSync(context)

        } catch (ex: SQLiteDatabaseLockedException) {
            logAndReport("saveEvent() - Caught SQLiteDatabaseLockedException when trying to perform dao.insertEvent(event)" + " -> " + "event: " + event + "; " + "process name = " + EventsDao.processName)
        }
    }

    /**
     * Builds an addJsonEvent request whose params data is the event list, then turns the transport
     * reply into a ResponseBody before calling the handler. KarmaEvent values are accepted here as
     * maps.
     */
    private fun sync(
        events: List<Map<String, Any>>,
        responseHandler: (reply: ResponseBody) -> Unit
    ) {
        val sharedMelnoRex = SharedMelnoRex()
        sharedMelnoRex.setServerName(SettingsManager.getKarmaUrl())
        val requestData = Params(data = events)
        val requestBody = RequestBody("addJsonEvent", params = requestData)
        val jsonPayload = JsonPayload(requestBody.JSON)
        val service = getService()

        // Each call starts its own coroutine scope on Dispatchers.IO, so the request and the
        // handler run off the calling thread and nothing here waits for them.
        CoroutineScope(Dispatchers.IO).launch {
            val respPayload = sharedMelnoRex.requestJson(service, jsonPayload)
            // No reply (null, or the transport's -102 "no server could be reached") produces a
            // body with an empty error (no message, no data), so handlers treat it as undelivered:
            // sendEvents keeps the batch and sendEvent stores the event.
            val responseBody: ResponseBody = if(respPayload == null || respPayload.error?.getCode() == -102) {
                ResponseBody().apply { error = ResponseBody.ErrorResponse() }
            } else {
                // A non-OK reply becomes an error carrying the transport message and the error
                // data parsed as Data, which is where sendEvents finds events_error.
                if (!ConnectLoginMelnoRex.isOkResult(respPayload)) {
                    val errorResponseBody = ResponseBody()
                    val error = ResponseBody.ErrorResponse()
                    error.message = respPayload.error?.getMessage()
                    val gson = Gson()
                    val data: ResponseBody.ErrorResponse.Data? =
                        gson.fromJson(
                            respPayload.error?.getData(),
                            ResponseBody.ErrorResponse.Data::class.java
                        )
                    error.data = data

                    errorResponseBody.error = error

                    errorResponseBody
                } else {
                    // An OK reply carries only the parsed result and leaves error null, which the
                    // handlers read as success.
                    val errorResponseBody = ResponseBody()
                    val result: ResponseBody.Result? = Gson().fromJson(
                        respPayload.getResult(),
                        ResponseBody.Result::class.java
                    )
                    errorResponseBody.result = result
                    errorResponseBody
                }

            }
            responseHandler(responseBody)
        }
    }

    companion object {
        private var instance: EventsRepo? = null

        /**
         * Throws NullPointerException if init has not run or dispose has cleared the instance.
         */
        fun getInstance(): EventsRepo = instance!!

        fun init(dao: EventsDao, context: Context) {
            // Checked again inside the lock so that two threads calling init together create one
            // instance; later calls keep the first dao and context.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = EventsRepo(dao, context)
                    }
                }
            }
        }

        /**
         * Cancels the scheduled delayed sync for the stored context before dropping the instance;
         * getInstance fails until init runs again.
         */
        fun dispose() {
            instance?.apply {
                cancelDelayedSync(context)
                cancelIoExecutor()
            }
            instance = null
        }

        /**
         * Every message, even plain progress logs, goes to the crash reporter wrapped in a new
         * SQLiteDatabaseLockedException and is also logged under the --test-- tag.
         */
        fun logAndReport(text: String) {
            val crashReporter = SharedUtils.getCrashReporter()
            if (crashReporter != null) {
                crashReporter.report(SQLiteDatabaseLockedException(text))
            }
            BDUtils.logDebugError("--test--", text)
        }
    }
}
