package host

import android.accounts.Account
import android.accounts.AccountManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign-in with the account the cloud stand-in knows, the account's info, logout, auto-login and Google sign-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test
    fun loginReadsTheAccountAndLogoutSignsOut() {
        val host = Host()
        host.cloud.setAccount("user@example.com", "account-token")
        host.cloud.setAppId("com.lantavia.security")
        host.startAndInitialize()
        assertEquals("wrongCredentials", host.call("evrovio", "login", mapOf("token" to "wrong-token")).value)
        assertEquals("serverError", host.call("evrovio", "login", mapOf("token" to "")).value)
        assertEquals(Host.Reply("success", true), host.call("evrovio", "login", mapOf("token" to "account-token")))

        assertTrue(host.cloud.requests().toString(), host.cloud.requestsTo("connect/login").any { it.rpcMethod == "connect" })
        assertEquals(Host.Reply("success", true), host.call("evrovio", "isLoggedIn"))
        assertEquals(Host.Reply("success", "stand-in-user-token"), host.call("evrovio", "getUserToken"))
        // the token Dart read is cached for the background service's channel, as is the device id
        assertEquals(Host.Reply("success", "stand-in-user-token"), host.call("evrovio_background_service", "getCachedUserTokenAndroid"))
        val deviceId = host.call("evrovio", "getDeviceId")
        assertTrue(deviceId.toString(), (deviceId.value as String).isNotEmpty())
        assertEquals(deviceId, host.call("evrovio_background_service", "getCachedDeviceIdAndroid"))
        val info = host.call("evrovio", "getAccountInfo")
        assertTrue(info.toString(), info.kind == "success" && info.value.toString().contains("user@example.com"))
        assertEquals(Host.Reply("success", true), host.call("evrovio", "logout"))
        assertTrue(host.cloud.requestsTo("connect/login").any { it.rpcMethod == "logout" })
        assertEquals(Host.Reply("success", false), host.call("evrovio", "isLoggedIn"))

        // Auto-login trades the bootstrap token for the user token, then connects the app.
        assertEquals(Host.Reply("success", true), host.call("evrovio", "autoLogin", mapOf("token" to "account-token")))
        assertEquals(1, host.cloud.requestsTo("connect/app_bootstrap").size)
        assertEquals(Host.Reply("success", true), host.call("evrovio", "isLoggedIn"))

        // Google sign-in hands Dart the token Google's account service issues for a device account.
        shadowOf(AccountManager.get(host.context)).addAccount(Account("user@example.com", "com.google"))
        val google = host.call("evrovio", "googleLogin", mapOf("account" to "user@example.com"))
        assertEquals(Host.Reply("success", GoogleAuthStandIn.issued.values.single()), google)

        assertEquals(Host.Reply("success", true), host.call("evrovio", "logout"))
        // A partner's user token signs in as the account; an SSO code the stand-in never issued is refused.
        assertEquals(Host.Reply("success", true), host.call("evrovio", "partnerTokenLogin", mapOf("token" to "account-token")))
        assertEquals("error", host.call("evrovio", "partnerSsoLogin", mapOf("code" to "sso-code", "providerId" to "partner")).kind)
        assertEquals(1, host.cloud.requestsTo("v2/msp/evrovio_auth").size)
    }
}
