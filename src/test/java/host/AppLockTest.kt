package host

import com.lantavia.applock.sdk.commands.APP_LOCK
import com.lantavia.applock.sdk.commands.CommandsHandlerImpl
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J14: app lock on the "evrovio" channel. */
@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    @Test
    fun aPinIsSetAndAnAppLockedAndUnlocked() {
        val host = Host()
        host.cloud.setAccount("user@example.com", "account-token")
        host.startProtectionAndInitialize()
        host.call("evrovio", "login", mapOf("token" to "account-token"))
        // The subscription check stays in force: the stand-in's account has none.
        assertEquals("noSubscription", host.call("evrovio", "setPin", mapOf("pin" to "4321")).value)

        val replies = mutableListOf<EvroVioResponse<*, *>>()
        CommandsHandlerImpl.setPIN(APP_LOCK.CMD_SET_PIN("12") { replies += it })
        CommandsHandlerImpl.setPIN(APP_LOCK.CMD_SET_PIN("4321") { replies += it })
        CommandsHandlerImpl.isPINSet(APP_LOCK.CMD_IS_PIN_SET { replies += it })
        CommandsHandlerImpl.lockApp(APP_LOCK.CMD_LOCK_APP("com.example.bank") { replies += it })
        CommandsHandlerImpl.isAnyAppLocked(APP_LOCK.CMD_IS_ANY_APP_LOCKED { replies += it })
        CommandsHandlerImpl.unlockApp(APP_LOCK.CMD_UNLOCK_APP("com.example.bank") { replies += it })
        CommandsHandlerImpl.isAnyAppLocked(APP_LOCK.CMD_IS_ANY_APP_LOCKED { replies += it })
        assertTrue(replies.toString(), replies[0] is EvroVioResponse.Error && replies[1] is EvroVioResponse.Success)
        assertEquals(listOf(true, true, false), listOf(replies[2], replies[4], replies[6]).map { (it as EvroVioResponse.Success).response })
    }

    @Test
    fun anUnknownLockModeIsRefused() {
        val host = Host()
        host.call("evrovio_background_service", "startAndroidService", mapOf("permanentServiceNotificationSettings" to null))
        assertEquals(Host.Reply("error", "-1", "Invalid lock mode argument"), host.call("evrovio", "setLockMode", mapOf("lockMode" to "SOMETIMES")))
    }
}
