package pelvivo

import android.content.Context
import android.os.Build
import com.bd.android.connect.subscriptions.SubscriptionManager
import com.bd.android.shared.BDUtils
import com.bd.android.shared.cloudcom.BdMelnoRex
import com.bd.android.shared.cloudcom.BdMelnoRexResponse
import com.bd.android.shared.scheduler.BDTaskScheduler
import connect.login.ConnectLoginManager
import connect.login.PdiBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

object PelviVo {

    private val TAG = PelviVo::class.java.simpleName


    /**
     * Sends the ping request only if appId is not empty; otherwise it returns without sending.
     */
    @JvmStatic
    fun sendPing(context: Context, appId: String, callback: ((JSONObject) -> Unit)? = null) {
        // An empty appId returns before any coroutine starts, so the callback is never invoked in
        // that case.
        if (appId.isEmpty()) {
            BDUtils.logDebugDebug(TAG, "cancel periodic ping alarm because AppId isn't found.")
            return
        }

        // Each call starts a new scope that is not tied to any lifecycle. The request and the
        // callback both run on an IO thread, not the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            val pdi = PdiBuilder.getPdi(appId)
            val requestParams = buildRequestParams(context)
            val response: BdMelnoRexResponse? =
                BdMelnoRex().request("connect/ping", "ping", requestParams, pdi)
            // The callback fires only for a non-null response with HTTP 200 and a JSON-RPC body.
            // Every other outcome is dropped without a call or a log.
            if (callback != null && response != null) {
                if (response.jsonRpcResponse != null) {
                    if (response.httpResponseCode == HttpURLConnection.HTTP_OK) {
                        val result = response.jsonRpcResponse
                        if (result != null) {
                            BDUtils.logDebugDebug(TAG, "ping sent successfully")
                            callback.invoke(result)
                        }
                    }
                }
            }
        }
    }

    @JvmStatic
    fun sendPingNoCallback(context: Context, appId: String) {
        sendPing(context, appId, null)
    }

    @JvmStatic
    fun schedulePingAlarm(context: Context, shouldUpdateCurrent: Boolean = false) {

        BDUtils.logDebugDebug(TAG, "schedule ping alarm = com.lantavia.connect.daily.ping should update job: $shouldUpdateCurrent")
        // Scheduled under the same task id that cancelPingAlarm uses, so the two strings must
        // match. The interval values are 86400 and 3600 seconds.
        BDTaskScheduler.getInstance(context).schedulePeriodicTask(0,
            "com.lantavia.connect.daily.ping",
            null,
            TimeUnit.DAYS.toSeconds(1),
            TimeUnit.HOURS.toSeconds(1),
            true,
            shouldUpdateCurrent)
    }

    @JvmStatic
    fun cancelPingAlarm(context: Context) {
        BDTaskScheduler.getInstance(context).cancelPeriodicTask("com.lantavia.connect.daily.ping")
    }

    /**
     * Builds the ping request params: app version, OS details and active subscriptions.
     */

    private suspend fun buildRequestParams(context: Context?): JSONObject {
        //fetch current version app details
        val version = BDUtils.getRunningAppVersionName(context)
        val subscriptions = fetchSubscriptions()

        // The subscriptions key is left out completely when the array is empty, rather than sent
        // as [].
        return JSONObject().apply {
            put("version", version)
            //put OS details
            put("os", "android")
            put("os_version", Build.VERSION.RELEASE)
            //subscriptions are put only when there is at least one item
            if (subscriptions.length() > 0) put("subscriptions", subscriptions)
        }
    }


    private suspend fun fetchSubscriptions(): JSONArray {
        val mutex = Mutex()
        var prefix = "com.lantavia"
        // If the subscription manager is not initialized or has no app ids, an empty array is
        // returned, so the ping carries no subscriptions.
        return if (SubscriptionManager.isInitialized() && SubscriptionManager.getInstance()
                .appIds.isNotEmpty()
        ) {
            val subscriptions = JSONArray()
            var productIds = SubscriptionManager.getInstance().appIds
            // The prefix is "com.lantavia" unless the login manager is ready, in which case the
            // partner id replaces it.
            if (ConnectLoginManager.isInitialized())
                prefix = ConnectLoginManager.Companion.requireInstance().getPartnerId()
            //make thread safe sequence lock!
            mutex.withLock {
                //iterate all app ids, skip the ones containing "prefix.prefix" and add those with a positive license status
                for (productId in productIds) {
                    if (productId == null || productId.isEmpty()) continue
                    // With the default prefix, any id containing "com.lantavia.com.lantavia"
                    // is skipped.
                    if (productId.contains("$prefix.$prefix")) continue
                    // Only ids whose license status is above zero are reported.
                    if (SubscriptionManager.getInstance()
                            .getLicenseStatus(productId) > 0
                    ) {
                        // create again JSONObject to not have old details
                        val subscription = JSONObject()
                        //get product identified details
                        subscription.putOpt(
                            "bundle_id",
                            SubscriptionManager.getInstance().getDeviceMergeToken(productId)
                        )
                        // putOpt leaves out a key whose value is null, so each subscription object
                        // may lack some of the four fields.
                        subscription.putOpt(
                            "service_id",
                            SubscriptionManager.getInstance().getLicenseProfile(productId)
                        )
                        subscription.putOpt(
                            "subscription_type",
                            SubscriptionManager.getInstance().getLicenseMessage(productId)
                        )
                        subscription.putOpt(
                            "subscription_level",
                            SubscriptionManager.getInstance().getActivationCode(productId)
                        )
                        subscriptions.put(subscription)
                    }
                }
            }
            subscriptions
        } else JSONArray()
    }

}
