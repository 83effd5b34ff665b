package host

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J15: account privacy on the "evrovio" channel. */
@RunWith(RobolectricTestRunner::class)
class AccountPrivacyTest {
    @Test
    fun aLeakThatCannotBeReadIsRefused() {
        val host = Host()
        host.call("evrovio_background_service", "startAndroidService", mapOf("permanentServiceNotificationSettings" to null))
        assertEquals(Host.Reply("error", "-1", "solveLeak Invalid Leak"),
            host.call("evrovio", "solveAccountPrivacyLeak", mapOf("leak" to mapOf("email" to "a@example.com", "timestamp" to "yesterday"))))
    }
}
