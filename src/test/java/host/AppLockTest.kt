package host

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J14: app lock on the "evrovio" channel. */
@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    @Test
    fun anUnknownLockModeIsRefused() {
        val host = Host()
        host.call("evrovio_background_service", "startAndroidService", mapOf("permanentServiceNotificationSettings" to null))
        assertEquals(Host.Reply("error", "-1", "Invalid lock mode argument"), host.call("evrovio", "setLockMode", mapOf("lockMode" to "SOMETIMES")))
    }
}
