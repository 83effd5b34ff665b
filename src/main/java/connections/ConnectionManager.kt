package connections

import app.diagnostics.SdkLogger
import app.vpn.dns.TunnelSettings
import com.bd.android.shared.cloudcom.BdMelnoRex
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.webprotectiondns.sdk.commands.ConnectionInfo
import connection.ConnectionData
import connection.ConnectionRepository
import connection.toConnectionData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import webfilter.VpnNetworkHelper
import java.net.HttpURLConnection

object ConnectionManager {

    private const val TAG = "ConnectionManager"

    internal val scope = CoroutineScope(Dispatchers.IO)

    private val melnoRex = BdMelnoRex()

    /**
     * Groups connections by package name, keeping the order in which each package first appears.
     * The app name comes from that package's first connection. Repeated domains are kept, so a
     * domain seen twice is listed twice.
     */
    suspend fun groupConnections(connections: List<ConnectionData>): List<ConnectionGroup> {
        val connectionGroups = mutableListOf<ConnectionGroup>()
        for (connection in connections) {
            val connectionGroup =
                connectionGroups.firstOrNull { it.packageName == connection.packageName }

            // An empty domain counts as missing, so the connection is listed by its IP address
            // instead.
            val domainOrIpAddress = if (connection.domain.isNullOrEmpty()) {
                connection.ip
            } else {
                connection.domain
            }

            if (connectionGroup != null) {
                connectionGroup.domains.add(domainOrIpAddress)
            } else {
                connectionGroups.add(
                    ConnectionGroup(
                        appName = connection.appName,
                        packageName = connection.packageName,
                        domains = mutableListOf(domainOrIpAddress)
                    )
                )
            }
        }

        return connectionGroups
    }

    private suspend fun getReportsForConnections(connections: List<ConnectionData>): JSONArray {
        val connectionGroups = groupConnections(connections)
        val connectionGroupsJsonArray = JSONArray()

        connectionGroups.forEach {
            connectionGroupsJsonArray.put(it.toJson())
        }

        val source =
            if (TunnelSettings.isEnabled) "android-ncc" else "android-fentarel"

        SdkLogger.verboseWithTag(TAG, "Source for the report: $source")

        val networkRules = JSONObject().apply {
            put("dns_requests", connectionGroupsJsonArray)
            put("source", source)
            // putOpt leaves out the "partner" key when partnerId is null.
            putOpt("partner", EvroVioProvider.partnerId)
        }

        // The report array always holds exactly one object, which covers every group.
        val networkTrafficReportArray = JSONArray().apply {
            put(networkRules)
        }

        return networkTrafficReportArray
    }

    fun insertConnection(connectionInfo: ConnectionInfo) = scope.launch {
        val connectionToInsert = connectionInfo.toConnectionData()
        if (!isNamelessConnection(connectionToInsert)) {
            val newConnectionData = connectionInfo.toConnectionData()
            ConnectionRepository.saveConnectionData(newConnectionData)
            SdkLogger.verboseWithTag(
                TAG, "Connection is relevant, inserting $connectionToInsert in database"
            )
        }
    }

    // True for connections to a private address that carry no domain.
    private fun isNamelessConnection(connection: ConnectionData): Boolean {
        return VpnNetworkHelper.isPrivateIpAddress(connection.ip) && connection.domain.isNullOrEmpty()
    }

    fun sendTrafficReport() = scope.launch {
        // Expired connections are removed before fetching, so they are never reported.
        ConnectionRepository.removeExpiredConnections()
        val connections = ConnectionRepository.fetchConnections()
        // Without connections no request is sent and no timestamps change.
        if (connections.isEmpty()) {
            SdkLogger.debugWithTag(TAG, "No connections")
            return@launch
        }

        val networkTrafficReportArray = getReportsForConnections(connections)

        val params = JSONObject().apply { put("reports", networkTrafficReportArray) }

        SdkLogger.verboseWithTag(TAG, "API CTRL params: $params")

        val requestResult =
            melnoRex.request("appapictrl/submit", "add", params, null)

        SdkLogger.verboseWithTag(
            TAG, "Response API CTRL: ${requestResult.plainTextResponse}"
        )

        // Timestamps are left alone when the status is not 200.
        if (requestResult.httpResponseCode != HttpURLConnection.HTTP_OK) {
            SdkLogger.debugWithTag(
                TAG, "Error sending ips report: ${requestResult.plainTextResponse}"
            )
            return@launch
        }

        // A body that is not JSON or has no "result" key throws JSONException. It is logged, and
        // the timestamps stay unchanged.
        try {
            val jsonResponse = JSONObject(requestResult.plainTextResponse)
            val result = jsonResponse.getString("result")

            // Timestamps are updated only when the server replies "OK".
            if (result == "OK") {
                ConnectionRepository.updateConnectionTimestamps()
            } else {
                SdkLogger.debugWithTag(
                    TAG, "Error sending ips report: ${requestResult.plainTextResponse}"
                )
            }
        } catch (e: JSONException) {
            SdkLogger.errorWithTag(TAG, "Malformed result: ${requestResult.plainTextResponse}")
        }
    }
}
