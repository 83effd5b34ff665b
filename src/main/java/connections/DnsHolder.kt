/*
 * Keeps the app's strong-DNS configuration. At construction it restores the saved configuration
 * and state from SettingsStore, then fetches a fresh one on an IO coroutine and registers an
 * hourly BDTaskScheduler task. Each fetched response goes through applyResponse, which publishes
 * servers, benchmark interval and benchmark hosts to LiveData, moves the 0/1/2 state via
 * resolveState and saves both state and raw JSON for the next instance. A failed fetch is retried
 * once against AppSettings.strongDnsUrl and then rescheduled in 15 minutes.
 */
package connections

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.cloud.service.SharedMelnoRex
import com.bd.android.shared.BDUtils
import com.bd.android.shared.scheduler.BDTaskScheduler
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import settings3.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import api.ApiResponse
import json.JsonPayload
import app.firewall.SettingsStore
import time.Clock
import java.net.InetAddress
import java.util.concurrent.TimeUnit

class DnsHolder(private val context: Context) {

    companion object {
        /**
         * Read only when an instance builds hostsData, so changing it affects only instances
         * created afterwards.
         */
        var defaultHost = "dns.resolver.example"
    }

    /**
     * Gson maps these SerializedName keys both when parsing the server body and when reading or
     * writing the copy cached in SettingsStore.
     */
    data class StrongDnsResponse(
        @SerializedName("strongdns")
        val strongDns: Boolean,
        @SerializedName("servers")
        val servers: List<StrongDnsServer>,
        @SerializedName("benchmark")
        val benchmarkList: List<String>,
        @SerializedName("benchmark_interval")
        val benchmarkInterval: Int
    )

    data class StrongDnsServer(
        @SerializedName("types")
        val type: List<String>,
        @SerializedName("ports")
        val port: List<Int>,
        @SerializedName("address")
        val address: InetAddress
    )

    private val serverList = MutableLiveData<List<StrongDnsServer>>()
    /**
     * Carries each published response's benchmark interval; the state itself goes to modeData.
     */
    private val stateData = MutableLiveData<Int>()
    /**
     * Plain copy of the state so resolveState and applyResponse see a new value at once, even
     * while modeData waits on postValue.
     */
    private var state: Int = 0
    /**
     * Holds only defaultHost until a response is published, then the response's benchmark list,
     * which may be empty.
     */
    private val hostsData = MutableLiveData<List<String>>(listOf(defaultHost))
    private val modeData = MutableLiveData<Int>(SettingsStore.lastDnsState)

    val servers: LiveData<List<StrongDnsServer>>
        get() = serverList

    val hosts: LiveData<List<String>>
        get() = hostsData
    init {
        // The cached configuration is published first, so observers have servers before the
        // network fetch ends or if it fails.
        loadCachedConfig()
        if (!BDUtils.isInternetOn(context)) {
            // if we don't have internet at the moment, schedule update in 60 seconds
            BDTaskScheduler.getInstance(context).scheduleOneOffTask(0, "com.lantavia.ids.DNS_UPDATE", null, TimeUnit.SECONDS.toSeconds(60), true, false)
        } else {
            updateDNS(context)
        }

        // schedule update every hour
        schedulePeriodicUpdate()
    }

    private fun loadCachedConfig() {
        val json = SettingsStore.lastDnsServersUpdate
        if (json != null) {
            val response = Gson().fromJson(json, StrongDnsResponse::class.java)
            // A cached configuration with strongdns false is not published, but the saved state is
            // still restored below.
            if (response != null && response.strongDns) {
                publishResponse(response)
            }
        }
        setState(SettingsStore.lastDnsState)
    }

    // State 1 is kept while strong DNS with a benchmark list is offered, otherwise it drops to 2;
    // states 0 and 2 move to 1 once such a configuration arrives
    private fun resolveState(response: StrongDnsResponse): Int {
        return when (state) {
            0, 2 -> {
                if (response.strongDns && response.benchmarkList.isNotEmpty()) {
                    1
                } else {
                    state
                }
            }
            1 -> {
                if (response.strongDns && response.benchmarkList.isNotEmpty()) {
                    state
                } else {
                    2
                }
            }
            else -> state
        }
    }

    fun schedulePeriodicUpdate(checkUpdate: Boolean = false) {
        // Uses the same task tag as the one-off retries, with a one-hour period and a one-minute
        // flex.
        BDTaskScheduler.getInstance(context).schedulePeriodicTask(0,
                "com.lantavia.ids.DNS_UPDATE", null, TimeUnit.HOURS.toSeconds(1), TimeUnit.MINUTES.toSeconds(1), true, false)
        if (checkUpdate)
            updateDNS(context)
    }

    private fun setState(value: Int) {
        state = value
        // On the main thread the value is set at once; elsewhere postValue delivers it later, so
        // modeData observers may briefly see the old state.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            modeData.value = value
        } else {
            modeData.postValue(value)
        }

    }

    fun applyResponse(response: StrongDnsResponse) {
        publishResponse(response)
        // Example: with state 1, a response with strongdns false is published first, then
        // resolveState yields 2, which is saved below.
        setState(resolveState(response))
        // save static data
        SettingsStore.lastDnsState = state
        // Unlike loadCachedConfig, this saves and publishes a response even when strongdns is
        // false.
        SettingsStore.lastDnsServersUpdate = Gson().toJson(response, StrongDnsResponse::class.java)
        SettingsStore.lastDnsServersUpdateTime = System.currentTimeMillis()
        BDUtils.logDebugError("DNSHolder", "DNS servers update successful : $response")
    }

    private fun publishResponse(response: StrongDnsResponse) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            serverList.value = response.servers
            stateData.value = response.benchmarkInterval
            hostsData.value = response.benchmarkList
        } else {
            serverList.postValue(response.servers)
            stateData.postValue(response.benchmarkInterval)
            hostsData.postValue(response.benchmarkList)
        }
    }

    fun updateDNS(context: Context) {
        val lastUpdate = SettingsStore.lastDnsServersUpdateTime
        // Skip the refresh if the last update is less than an hour (minus a minute) old
        if (Clock.currentMillis() - lastUpdate < TimeUnit.HOURS.toMillis(1) - TimeUnit.MINUTES.toMillis(1))
            return
        // updateDNS returns at once; the fetch and any applyResponse run later on Dispatchers.IO.
        CoroutineScope(Dispatchers.IO).launch {
            updateDNSSync(context)
        }
    }

    /**
     * Ignores the 59-minute limit, but fetches only while no server list, or an empty one, has
     * been published; the caller suspends until the fetch ends.
     */
    suspend fun updateIfEmpty(context: Context) {
        val servers = servers.value
        if (servers != null && servers.isNotEmpty())
            return

        updateDNSSync(context)
    }

    private suspend fun updateDNSSync(context: Context) {
        val melnoRex = SharedMelnoRex()
        val payloadWriter = JsonPayload()

        var serverResponse: ApiResponse?

        serverResponse = melnoRex.sendJsonPayload("strongdns/config", payloadWriter)
        if (serverResponse == null || serverResponse.statusCode != 200) {
            // First attempt failed, retry with the alternate endpoint and schedule another attempt if it fails too.
            val serverAddress = AppSettings.strongDnsUrl
            BDUtils.logDebugDebug("DNSHolder", "First strongdns/config request failed, retrying with endpoint $serverAddress")
            // Changes only this local SharedMelnoRex, since each updateDNSSync call creates a new
            // one.
            melnoRex.setServerName(serverAddress)
            serverResponse = melnoRex.sendJsonPayload("strongdns/config", payloadWriter)
            if (serverResponse != null && serverResponse.statusCode == 200) {
                val response = Gson().fromJson(serverResponse.body, StrongDnsResponse::class.java)
                // A null parse result ends the attempt without scheduling the 15-minute retry.
                if (response == null) {
                    BDUtils.logDebugError("DNSHolder", "Second strongdns/config request, invalid response from server, response is null")
                    return
                }
                applyResponse(response)
                BDUtils.logDebugVerbose("DNSHolder", "Second strongdns/config request, response = $this")
            } else {
                // Second attempt failed too, schedule another update in 15 minutes
                BDTaskScheduler.getInstance(context).scheduleOneOffTask(0, "com.lantavia.ids.DNS_UPDATE", null, TimeUnit.MINUTES.toSeconds(15), true, false)
                BDUtils.logDebugDebug("DNSHolder", "The second strongdns/config request failed, we will retry in 15 minutes")
            }
        } else {
            val response = Gson().fromJson(serverResponse.body, StrongDnsResponse::class.java)
            if (response == null) {
                BDUtils.logDebugError("DNSHolder", "First strongdns/config request, invalid response from server, response is null")
                return
            }
            applyResponse(response)
            BDUtils.logDebugVerbose("DNSHolder", "First strongdns/config request, response = $this")
        }
    }
}
