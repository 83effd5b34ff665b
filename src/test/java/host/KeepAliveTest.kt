package host

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The keep-alive ping with Dart's subscription data, and the daily ping alarm's ping. */
@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
    @Test
    fun keepAliveAndDailyPingsReachTheCloud() {
        val host = Host()
        host.cloud.setAccount("user@example.com", "account-token")
        host.startAndInitialize()
        host.call("evrovio", "login", mapOf("token" to "account-token"))

        host.call("evrovio", "syncKeepAlivePingInputDataAndStateForAndroid",
            mapOf("appBundleId" to "bundle-1", "subscriptionState" to "no_subscription", "subscriptionServiceId" to null))
        waitFor(host) { host.cloud.requestsTo("connect/ping").any { it.body.contains("\"bundle_id\":\"bundle-1\"") } }

        // The daily alarm's broadcast (what the scheduler's worker sends) makes PelviVo ping, once
        // the pings the sign-in set off have gone.
        var before = -1
        while (before != host.cloud.requests().size) {
            before = host.cloud.requests().size
            Thread.sleep(1_000)
            host.idle()
        }
        before = host.cloud.requestsTo("connect/ping").size
        host.broadcast("com.lantavia.connect.daily.ping")
        waitFor(host) { host.cloud.requestsTo("connect/ping").drop(before).any { it.body.contains("\"os\":\"android\"") } }
    }

    private fun waitFor(host: Host, condition: () -> Boolean) {
        assertTrue(host.cloud.requests().toString(), host.waitFor(done = condition))
    }
}
