package host

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J4: sign-in with the account the cloud stand-in knows. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test
    fun loginWithTheAccountTokenSignsIn() {
        val host = Host()
        host.cloud.setAccount("user@example.com", "account-token")
        host.startAndInitialize()
        host.call("evrovio", "login", mapOf("token" to "account-token"))

        assertTrue(host.cloud.requests().toString(), host.cloud.requestsTo("connect/login").any { it.rpcMethod == "connect" })
        assertEquals(Host.Reply("success", true), host.call("evrovio", "isLoggedIn"))
        assertEquals(Host.Reply("success", "stand-in-user-token"), host.call("evrovio", "getUserToken"))
    }
}
