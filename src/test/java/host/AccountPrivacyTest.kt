package host

import com.lantavia.accountprivacy.sdk.commands.ACCOUNT_PRIVACY
import com.lantavia.accountprivacy.sdk.commands.CommandsHandlerImpl
import com.lantavia.accountprivacy.sdk.commands.ListResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J15: account privacy on the "evrovio" channel. */
@RunWith(RobolectricTestRunner::class)
class AccountPrivacyTest {
    @Test
    fun anAddedAccountIsValidatedThenItsLeakIsListed() {
        val host = Host()
        host.cloud.setAccount("user@example.com", "account-token")
        host.cloud.addBreach("me@example.com", "forum.example", 1700000000L)
        host.startAndInitialize()
        host.call("evrovio", "login", mapOf("token" to "account-token"))
        // The subscription check stays in force: the stand-in's account has none.
        assertEquals("noSubscription", host.call("evrovio", "addAccountPrivacyAccount", mapOf("email" to "me@example.com")).value)

        val replies = mutableListOf<EvroVioResponse<*, *>>()
        fun await(send: () -> Unit): EvroVioResponse<*, *> {
            val count = replies.size
            send()
            host.waitFor { replies.size > count }
            return replies.last()
        }
        assertTrue(await { CommandsHandlerImpl.sendAddAccountCommand(ACCOUNT_PRIVACY.CMD_ADD_ACCOUNT("me@example.com") { replies += it }) }
            is EvroVioResponse.Success)
        val code = host.cloud.validationCode("me@example.com")
        assertTrue(await { CommandsHandlerImpl.sendValidateAccountCommand(ACCOUNT_PRIVACY.CMD_VALIDATE_ACCOUNT("me@example.com", "wrong") { replies += it }) }
            is EvroVioResponse.Error)
        assertTrue(await { CommandsHandlerImpl.sendValidateAccountCommand(ACCOUNT_PRIVACY.CMD_VALIDATE_ACCOUNT("me@example.com", code) { replies += it }) }
            is EvroVioResponse.Success)
        await { CommandsHandlerImpl.sendCheckCommand(ACCOUNT_PRIVACY.CMD_CHECK(false) { replies += it }) }
        val list = await { CommandsHandlerImpl.sendListCommand(ACCOUNT_PRIVACY.CMD_LIST { replies += it }) }
        val account = ((list as EvroVioResponse.Success).response as ListResponse).inventory.single()
        assertEquals("me@example.com", account.email)
        assertEquals(replies.toString(), 1, account.leaks?.size)
    }

    @Test
    fun aLeakThatCannotBeReadIsRefused() {
        val host = Host()
        host.call("evrovio_background_service", "startAndroidService", mapOf("permanentServiceNotificationSettings" to null))
        assertEquals(Host.Reply("error", "-1", "solveLeak Invalid Leak"),
            host.call("evrovio", "solveAccountPrivacyLeak", mapOf("leak" to mapOf("email" to "a@example.com", "timestamp" to "yesterday"))))
    }
}
