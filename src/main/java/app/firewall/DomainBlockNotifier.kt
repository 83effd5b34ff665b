package app.firewall

import dns.benchmark.DnsQueryData
import org.json.JSONException
import java.util.concurrent.CopyOnWriteArrayList

object DomainBlockNotifier {

    /**
     * A JSONException thrown by one observer ends the loop, so the observers after it are not
     * notified.
     */
    @Throws(JSONException::class)
    fun notifyDomainBlocked(dnsQueryData: DnsQueryData) {
        // Iterate over a copy of the observers list
        for (observer in observers) {
            observer.onDomainBlocked(dnsQueryData)
        }
    }

    /**
     * CopyOnWriteArrayList lets an observer add or remove itself during notifyDomainBlocked; the
     * running loop keeps its snapshot.
     */
    private val observers: MutableList<DomainBlockedObserver> = CopyOnWriteArrayList()

    fun addObserver(observer: DomainBlockedObserver) {
        // Add the observer if it's not already in the list
        if (!observers.contains(observer)) {
            observers.add(observer)
        }
    }

    fun removeObserver(observer: DomainBlockedObserver) {
        // Remove the observer
        observers.remove(observer)
    }

    interface DomainBlockedObserver {
        @Throws(JSONException::class)
        fun onDomainBlocked(dnsQueryData: DnsQueryData)
    }
}
