/*
 * Switches the active DNS server within an ordered list and reports each choice to
 * IdsManager.updateCurrentUrl. The list is replaced when the repository publishes new hosts, which
 * also starts a benchmark, and again when the benchmark worker publishes its sorted result. Both
 * updates reset the shared cursor that nextServer moves. Each call to observeServerLists registers
 * another pair of observers, and they stay registered.
 */
package dns.benchmark

import android.os.Handler
import android.os.Looper
import app.diagnostics.SdkLogger
import app.firewall.IdsManager
import connections.DnsHolder
import java.util.Locale
import androidx.lifecycle.Observer

/**
 * Ordered list of DNS servers with a cursor, starting from DnsHolder.defaultHost until a list
 * arrives.
 */
internal object UrlServerProvider {

    private var servers = mutableListOf(DnsHolder.defaultHost)
    private var currentIndex = 0
    private val benchmarker = DnsBenchmarkWorker()

    @Synchronized
    private fun setServers(domainList: List<String>) {
        servers.clear()
        servers.addAll(domainList)
        currentIndex = 0
        // Callers pass only non-empty lists, since the first element is read here.
        IdsManager.updateCurrentUrl(servers[currentIndex])
    }

    private fun applyDomainUpdate(domainList: List<String>) {
        if (domainList.isNotEmpty()) {
            SdkLogger.infoWithTag(
                "UrlServerProvider",
                String.format(Locale.ENGLISH, "DNST DNS domain update %s", domainList[0])
            )
            benchmarker.doBenchmark(domainList, true)
            // The new list is used in its given order until the benchmark publishes a sorted one.
            setServers(domainList)
        }
    }

    private fun applySortedServers(domainList: List<String>) {
        if (domainList.isNotEmpty()) {
            SdkLogger.debugWithTag(
                "UrlServerProvider",
                "Sorted servers are: ${domainList.joinToString()}"
            )
            setServers(domainList)
        }
    }

    fun observeServerLists() {
        val domainUpdateObserver = Observer<List<String>> { list -> applyDomainUpdate(list) }
        val benchmarkObserver = Observer<List<String>> { list -> applySortedServers(list) }
        // observeForever must be called on the main thread, so other threads post the subscription
        // to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            subscribeObservers(domainUpdateObserver, benchmarkObserver)
        } else {
            Handler(Looper.getMainLooper())
                .post { subscribeObservers(domainUpdateObserver, benchmarkObserver) }
        }
    }

    @Synchronized
    fun nextServer(next: Boolean): String? {
        if (next) {
            SdkLogger.debugWithTag(
                "UrlServerProvider",
                "Try to start benchmark because next server was requested..."
            )
            benchmarker.doBenchmark(servers)

            // Example: with three servers and the cursor at 2, the step reaches 3, wraps to 0 and
            // returns null without reporting; the next call with false returns the first server.
            currentIndex++
            if (currentIndex >= servers.size) {
                currentIndex = 0
                return null
            }
        }

        IdsManager.updateCurrentUrl(servers[currentIndex])
        return servers[currentIndex]
    }

    private fun subscribeObservers(
        domainUpdateObserver: Observer<List<String>>,
        benchmarkObserver: Observer<List<String>>
    ) {
        IdsManager.repository.hosts.observeForever(domainUpdateObserver)
        benchmarker.getServersLiveData().observeForever(benchmarkObserver)
    }
}
