package host

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The licence server stand-in refuses, so the app reports no subscription, no trial and no valid code. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    @Test
    fun theRefusingLicenceServerLeavesNoSubscription() {
        val host = Host()
        host.cloud.setAccount("user@example.com", "account-token")
        host.startAndInitialize()
        host.call("evrovio", "login", mapOf("token" to "account-token"))
        val app = "com.lantavia.security"

        assertEquals("noSubscription", host.call("evrovio", "getSubscription").value)
        assertEquals("noSubscription", host.call("evrovio", "checkSubscription", mapOf("appId" to "security")).value)
        assertEquals(Host.Reply("success", "[]"), host.call("evrovio", "getSubscriptionFeatures"))
        val list = host.call("evrovio", "listSubscriptions")
        assertTrue(list.toString(), list.kind == "success" && (list.value as String).contains("\"result\":[]"))
        assertEquals("noSubscription", host.call("evrovio", "requestTrialAsync", mapOf("trialId" to "TRIAL-1", "appId" to app)).value)
        assertEquals(1, host.cloud.requestsTo("connect/subscription_trial").size)
        assertEquals("redeemCodeInvalid", host.call("evrovio", "redeemCodeAsync",
            mapOf("redeem" to "abcd-efgh", "appId" to app, "forceApply" to true)).value)
        assertTrue(host.cloud.requestsTo("connect/subscription").single { it.rpcMethod == "redeem" }.body.contains("ABCD-EFGH"))
        // A code that does not match the redeem pattern is refused without asking the server.
        assertEquals("redeemCodeInvalid", host.call("evrovio", "redeemCodeAsync", mapOf("redeem" to "no good!", "appId" to app)).value)
        assertEquals(1, host.cloud.requestsTo("connect/subscription").count { it.rpcMethod == "redeem" })

        // The periodic check the scheduler fires asks the server again.
        val checks = host.cloud.requestsTo("connect/subscription").count { it.rpcMethod == "check" }
        host.broadcast("com.bd.connect.subscription.action.CHECK_SUBSCRIPTION")
        assertTrue(host.waitFor { host.cloud.requestsTo("connect/subscription").count { it.rpcMethod == "check" } > checks })
    }
}
