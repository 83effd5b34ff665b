package host

import android.text.InputType
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import app.context.AppContext
import app.events2.EventType
import com.bd.android.shared.accessibility.BdAccessibilityService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.EventDatabase

private val bank = "com.example.bank"

/** A screen of the app with the given password fields and a sign-in button. */
private fun loginScreen(app: String, passwords: Int) = AccessibilityNodeInfo.obtain().apply {
    packageName = app
    val fields = List(passwords) { AccessibilityNodeInfo.obtain().apply {
        isEditable = true; isPassword = true
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    } } + AccessibilityNodeInfo.obtain().apply { isClickable = true; text = "Sign in" }
    for (field in fields) shadowOf(this).addChild(field.apply { packageName = app })
}

/**
 * Starts the observer with the login rule and connects the accessibility service; the result delivers an event
 * of an app with the window root the service then reads.
 */
private fun startLoginRule(host: Host): (String, Int, AccessibilityNodeInfo) -> Unit {
    enableAccessibilityService(host)
    startObserver(host, """{"min":["LMB_ACC_LOGIN"],"max":["LMB_ACC_LOGIN"]}""")
    val service = Robolectric.setupService(BdAccessibilityService::class.java)
    service.onServiceConnected()
    return { app, type, root ->
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent(type).apply { packageName = app; className = "android.widget.FrameLayout" })
    }
}

/**
 * A login screen (input fields, a password field, a button) becomes a behaviour event; a content
 * change of the same app within 100 ms of its previous one is dropped before the rules see it.
 */
@RunWith(RobolectricTestRunner::class)
class AccessibilityLoginTest {
    @Test
    fun loginScreenBecomesAnEventButNotWithin100msOfTheLastChange() {
        val host = Host()
        val deliver = startLoginRule(host)
        val changed = AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
        // The bank's splash screen, then another app comes to the front
        deliver(bank, changed, AccessibilityNodeInfo.obtain().apply { packageName = bank })
        deliver("com.example.notes", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
            AccessibilityNodeInfo.obtain().apply { packageName = "com.example.notes" })
        // The bank's login screen with two password fields, within 100 ms of its last change: dropped
        deliver(bank, changed, loginScreen(bank, passwords = 2))
        // ... and with one password field 150 ms later: a login event
        advanceClock(host, Duration.ofMillis(150))
        deliver(bank, changed, loginScreen(bank, passwords = 1))

        val store = EventDatabase.getInstance(AppContext.requireInstance())
        val logins = { store.getEntries(100).orEmpty().filter { it.json.optInt("id") == EventType.LMB_ACC_LOGIN.intId } }
        waitForApp(host) { logins().isNotEmpty() }
        assertEquals(listOf(bank to 1), logins().map { it.json.optString("package_name") to it.json.getJSONObject("extras").optInt("ui_password_fields") })
    }
}

/** A login screen that follows another screen of the same app (a class of its own: a fresh process for WorkManager). */
@RunWith(RobolectricTestRunner::class)
class AccessibilityLoginSameAppTest {
    @Test
    fun loginScreenReachedWithinTheSameAppIsJudgedToo() {
        // The bank comes to the front on its splash screen, then moves on to its login screen
        val host = Host()
        val deliver = startLoginRule(host)
        deliver(bank, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, AccessibilityNodeInfo.obtain().apply { packageName = bank })
        advanceClock(host, Duration.ofMillis(150))
        deliver(bank, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, loginScreen(bank, passwords = 1))

        val store = EventDatabase.getInstance(AppContext.requireInstance())
        waitForApp(host) { store.getEntries(100).orEmpty().any { it.json.optInt("id") == EventType.LMB_ACC_LOGIN.intId } }
    }
}
