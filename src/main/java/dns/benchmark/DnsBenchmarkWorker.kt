/*
 * Ranks DNS-over-HTTPS servers by latency and publishes their names fastest first through
 * LiveData. doBenchmark allows one run per ten minutes unless forced, cancels any earlier run,
 * then launches a coroutine on the class's own scope. That coroutine measures all servers
 * concurrently on the IO dispatcher, each with ten POSTs of the same A query, and sorts them by
 * the average. Failures count as a fixed penalty, so slow or dead servers sink to the end instead
 * of dropping out.
 */
package dns.benchmark

import android.os.SystemClock

import androidx.lifecycle.LiveData

import app.diagnostics.SdkLogger

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.TextParseException
import org.xbill.DNS.Type

import androidx.lifecycle.MutableLiveData

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

@Suppress("ComplexMethod")
class DnsBenchmarkWorker {
    /**
     * Elapsed-realtime milliseconds of the last started run; zero until the first.
     */
    private var lastRunTime = 0L
    private var currentJob: Job? = null

    /**
     * SupervisorJob keeps one failed run from cancelling the scope, so later doBenchmark calls can
     * still launch.
     */
    private val supervisorJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Default + supervisorJob)
    private val serversLiveData = MutableLiveData<List<String>>()
    /**
     * Guards the throttle check and the lastRunTime update in doBenchmark.
     */
    private val _lock = Any()

    private val httpClient = OkHttpClient.Builder().build()

    companion object {
        private const val DNS_PER_SERVER = 10
        private const val TEN_MINUTES = 600_000L
        private const val BENCHMARK_TAG = "BenchmarkWorker"
        private const val DOH_PATH = "/dns-query"
    }

    private fun createQueryMessage(): Message? {
        val query = createStrongDnsRecord()
        query ?: return null

        return Message.newQuery(query)
    }

    /**
     * Sends the wire-format query as the POST body with the DNS message media type.
     */
    private fun buildDohRequest(dnsBody: ByteArray, url: String): Request = Request
        .Builder()
        .url(url)
        .post(
            dnsBody.toRequestBody(
                "application/dns-message".toMediaType(),
                0, dnsBody.size
            )
        )
        .build()

    /**
     * Builds an A, IN question for a fixed absolute name. Any exception is logged and yields null,
     * which measureServer turns into a Double.MAX_VALUE score.
     */
    private fun createStrongDnsRecord(): Record? {
        return try {
            return Record.newRecord(
                Name.fromString("strongdns.enabled."),
                Type.A,
                DClass.IN
            )
        } catch (e: TextParseException) {
            SdkLogger.error(BENCHMARK_TAG, "catch TextParseException in createStrongDnsRecord: ${e.message}")

            null
        } catch (e: Exception) {
            SdkLogger.error(BENCHMARK_TAG, "catch Exception in createStrongDnsRecord: ${e.message}")

            null
        }
    }

    fun doBenchmark(serversList: List<String>, force : Boolean = false ) {
        synchronized(_lock) {
            if (isBenchmarkDue() || force) {
                // The earlier run stops at its next suspension point instead of going on to post
                // its list. Blocking HTTP calls already in progress are not interrupted.
                currentJob?.cancel()
                // Stamped at the start of a run, so a forced run also restarts the ten-minute
                // window.
                lastRunTime = SystemClock.elapsedRealtime()

            } else {
                SdkLogger.debug(BENCHMARK_TAG, "Too soon to run a benchmark")

                return
            }
        }

        currentJob = scope.launch {
            // toList copies the input, so later changes to the caller's list do not reach this
            // run.
            val result = runBenchmarks(serversList.toList()) // in parallel

            // Sorted ascending by average milliseconds. Only the names are posted, and postValue
            // delivers them to observers on the main thread.
            sortByLatency(result)
                .map { pair -> pair.first }
                .also { serversLiveData.postValue(it) }
        }
    }

    fun getServersLiveData(): LiveData<List<String>> = serversLiveData

    private fun buildDohUrl(url: String): String {
        return "https://$url$DOH_PATH"
    }

    /**
     * With lastRunTime 0, the first run is due only once the device has been up over ten minutes.
     * At 300_000 ms the diff is not above 600_000, so only a forced call runs. A clock at or
     * behind lastRunTime also returns false.
     */
    private fun isBenchmarkDue(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now <= lastRunTime) {
            return false
        }

        val diff = now - lastRunTime

        return diff > TEN_MINUTES
    }

    /**
     * Sums ten timings of the same request. A 2xx reply adds its sent-to-received milliseconds,
     * and a non-2xx reply or an IOException adds 10_000. Eight 40 ms replies and two failures give
     * (320 + 20_000) / 10 = 2032.0.
     */
    private fun measureServer(url: String): Pair<String, Double> {
        val query = createQueryMessage()
        query ?: return Pair(url, Double.MAX_VALUE)

        val dnsBody = query.toWire()
        val request = buildDohRequest(dnsBody, buildDohUrl(url))

        var total = 0L

        for (i in 0 until DNS_PER_SERVER) {
            try {
                // use closes each response before the next call.
                httpClient.newCall(request).execute().use { response ->

                    total += if (response.isSuccessful) {
                        response.receivedResponseAtMillis - response.sentRequestAtMillis
                    } else {
                        10_000L // I choose 10 seconds as the worst case for this server.
                    }
                }
            } catch (_: IOException) {
                total += 10_000L
            }
        }

        val totalAverage = total.toDouble() / DNS_PER_SERVER

        SdkLogger.debug(BENCHMARK_TAG, "Average time for $url is $totalAverage ms")

        return Pair(url, totalAverage)
    }

    private suspend fun runBenchmarks(serversList: List<String>): List<Pair<String, Double>> =
        withContext(Dispatchers.IO) {
            // One async is started per server before any is awaited, so servers are measured at
            // the same time. awaitAll returns results in input order.
            val listOfAsync = List(serversList.size) {
                index ->
                async {
                    measureServer(serversList[index])
                }
            }
            awaitAll(*listOfAsync.toTypedArray())
        }


    private fun sortByLatency(benchmarkList: List<Pair<String, Double>>): List<Pair<String, Double>> {
        return benchmarkList.sortedBy { it.second }
    }
}
