package host

import com.lantavia.accountprivacy.sdk.commands.ACCOUNT_PRIVACY
import com.lantavia.accountprivacy.sdk.commands.CommandsHandlerImpl
import com.lantavia.accountprivacy.sdk.commands.ListResponse
import com.lantavia.accountprivacy.sdk.commands.PeriodicCheck
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import android.app.AlarmManager
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Account privacy on the "evrovio" channel. */
@RunWith(RobolectricTestRunner::class)
class AccountPrivacyTest {
    @Test
    fun anAddedAccountIsValidatedThenItsLeakIsListed() {
        val host = signedInWithABreach()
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
        val listed = (list as EvroVioResponse.Success).response as ListResponse
        val account = listed.inventory.single()
        assertEquals("me@example.com", account.email)
        assertEquals(replies.toString(), 1, account.leaks?.size)
        assertTrue(listed.inventoryLimit > 0 && listed.scanLimit > 0)

        // a solved leak is listed as solved; an empty address and a resend for an unknown one are refused
        await { CommandsHandlerImpl.sendSolveLeakCommand(ACCOUNT_PRIVACY.CMD_SOLVE_LEAK(account.leaks!!.single()) { replies += it }) }
        fun leaks() = ((await { CommandsHandlerImpl.sendListCommand(ACCOUNT_PRIVACY.CMD_LIST { replies += it }) }
            as EvroVioResponse.Success).response as ListResponse).inventory.flatMap { it.leaks.orEmpty() }
        assertEquals(1, leaks().single().solved)
        assertTrue(await { CommandsHandlerImpl.sendAddAccountCommand(ACCOUNT_PRIVACY.CMD_ADD_ACCOUNT("") { replies += it }) } is EvroVioResponse.Error)
        assertTrue(await { CommandsHandlerImpl.sendResendValidationCommand(ACCOUNT_PRIVACY.CMD_RESEND_VALIDATION("other@example.com") { replies += it }) }
            is EvroVioResponse.Error)
        assertTrue(await { CommandsHandlerImpl.sendRemoveAccountCommand(ACCOUNT_PRIVACY.CMD_REMOVE_ACCOUNT("me@example.com") { replies += it }) }
            is EvroVioResponse.Success)
        assertEquals(emptyList<Any>(), leaks())
    }

    @Test
    fun thePeriodicCheckPostsItsResultExceptInChildMode() {
        val host = signedInWithABreach()
        fun settings(id: Int) = """{"id": $id, "title": "Scan $id", "message": "m", "iconResName": "ic_notification",
            "iconResDefType": "drawable", "channelSettings": {"id": "privacy", "name": "Privacy", "description": "d", "shouldShowBadge": false}}"""
        host.call("evrovio", "setupAccountPrivacyScanCompletedNotificationSettings", Host.arguments(
            """{"settings": {"scanCompletedWithLeaksNotificationSettings": ${settings(61)}, "scanCompletedSafeNotificationSettings": ${settings(62)}}}"""))
        val replies = mutableListOf<EvroVioResponse<*, *>>()
        CommandsHandlerImpl.sendAddAccountCommand(ACCOUNT_PRIVACY.CMD_ADD_ACCOUNT("me@example.com") { replies += it })
        host.waitFor { replies.isNotEmpty() }
        CommandsHandlerImpl.sendValidateAccountCommand(ACCOUNT_PRIVACY.CMD_VALIDATE_ACCOUNT("me@example.com", host.cloud.validationCode("me@example.com")) { replies += it })
        // the account's subscription would bring the feature (a test's own call)
        com.lantavia.evrovio.sdk.core.ModulesManager.sendOnFeaturesUpdated(setOf("acc_privacy"))
        CommandsHandlerImpl.setPeriodicCheck(ACCOUNT_PRIVACY.CMD_SET_PERIODIC_CHECK(true, 1) { replies += it })
        CommandsHandlerImpl.getPeriodicCheck(ACCOUNT_PRIVACY.CMD_GET_PERIODIC_CHECK { replies += it })
        host.waitFor { replies.size == 4 }
        assertTrue(replies.toString(), replies.any { (it as? EvroVioResponse.Success)?.response == PeriodicCheck(true, 1) })

        val alarms = shadowOf(host.context.getSystemService(AlarmManager::class.java))
        val notifications = shadowOf(host.context.getSystemService(NotificationManager::class.java))
        fun runCheck() { alarms.peekNextScheduledAlarm()!!.operation!!.send(); host.waitFor(2_000) { false } }
        runCheck()
        assertEquals(host.notificationTitles().toString(), "Scan 61", notifications.getNotification(61)?.extras?.getString("android.title"))
        // in child mode the result is not posted; back in the usual mode the next (clean) check is
        assertEquals(Host.Reply("success", true), host.call("evrovio", "appModeSelectionNotification", mapOf("appMode" to "child")))
        runCheck()
        assertNull(notifications.getNotification(62))
        host.call("evrovio", "resetAppModeSelection")
        runCheck()
        assertEquals(host.notificationTitles().toString(), "Scan 62", notifications.getNotification(62)?.extras?.getString("android.title"))
    }

    @Test
    fun aLeakThatCannotBeReadIsRefused() {
        val host = Host()
        host.call("evrovio_background_service", "startAndroidService", mapOf("permanentServiceNotificationSettings" to null))
        assertEquals(Host.Reply("error", "-1", "solveLeak Invalid Leak"),
            host.call("evrovio", "solveAccountPrivacyLeak", mapOf("leak" to mapOf("email" to "a@example.com", "timestamp" to "yesterday"))))
    }
}

/** Signed in to the stand-in's account, whose breach database lists me@example.com on forum.example. */
private fun signedInWithABreach() = Host().apply {
    cloud.setAccount("user@example.com", "account-token")
    cloud.addBreach("me@example.com", "forum.example", 1700000000L)
    startAndInitialize()
    call("evrovio", "login", mapOf("token" to "account-token"))
}
