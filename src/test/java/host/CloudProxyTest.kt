package host

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cloud proxy sends Dart's JSON-RPC and REST calls to the cloud and returns its body. */
@RunWith(RobolectricTestRunner::class)
class CloudProxyTest {
    @Test
    fun cloudRequestsReachTheCloudAndReturnItsBodyOrTheHttpError() {
        val host = Host()
        host.cloud.setAccount("user@example.com", "account-token")
        host.startAndInitialize()

        val rpc = host.call("evrovio", "cloudRequest", mapOf("host" to host.cloud.url(), "service" to "connect/user_info",
            "method" to "getInfo", "params" to mapOf("x" to 1)))
        assertTrue(rpc.toString(), rpc.kind == "success" && (rpc.value as String).contains("user@example.com"))
        val rest = host.call("evrovio", "cloudRequestDoRest", mapOf("host" to host.cloud.url(), "service" to "connect/settings",
            "method" to "get_one", "params" to mapOf("setting_name" to "a"), "doRest" to true))
        assertEquals(Host.Reply("success", "{\"status\":\"ok\"}"), rest)
        assertTrue(host.cloud.requestsTo("connect/settings/get_one").single().body.contains("setting_name"))
        // The stand-in's token service answers an unknown path with 404.
        assertEquals("http", host.call("evrovio", "cloudRequest", mapOf("host" to host.cloud.url(),
            "service" to "connect/auth/v1/nothing", "method" to "m")).value)
    }
}
