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

/**
 * A login screen (input fields, a password field, a button) becomes a behaviour event; a content
 * change of the same app within 100 ms of its previous one is dropped before the rules see it.
 */
@RunWith(RobolectricTestRunner::class)
class AccessibilityLoginTest {
    private val bank = "com.example.bank"

    private fun screen(passwords: Int) = AccessibilityNodeInfo.obtain().apply {
        packageName = bank
        val fields = List(passwords) { AccessibilityNodeInfo.obtain().apply {
            isEditable = true; isPassword = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } } + AccessibilityNodeInfo.obtain().apply { isClickable = true; text = "Sign in" }
        for (field in fields) shadowOf(this).addChild(field.apply { packageName = bank })
    }

    @Test
    fun loginScreenBecomesAnEventButNotWithin100msOfTheLastChange() {
        val host = Host()
        enableAccessibilityService(host)
        startObserver(host, """{"min":["LMB_ACC_LOGIN"],"max":["LMB_ACC_LOGIN"]}""")

        val service = Robolectric.setupService(BdAccessibilityService::class.java)
        service.onServiceConnected()
        fun deliver(app: String, type: Int, root: AccessibilityNodeInfo) {
            shadowOf(service).setRootInActiveWindow(root)
            service.onAccessibilityEvent(AccessibilityEvent(type).apply { packageName = app; className = "android.widget.FrameLayout" })
        }
        val changed = AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
        // The bank's splash screen, then another app comes to the front
        deliver(bank, changed, AccessibilityNodeInfo.obtain().apply { packageName = bank })
        deliver("com.example.notes", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
            AccessibilityNodeInfo.obtain().apply { packageName = "com.example.notes" })
        // The bank's login screen with two password fields, within 100 ms of its last change: dropped
        deliver(bank, changed, screen(passwords = 2))
        // ... and with one password field 150 ms later: a login event
        advanceClock(host, Duration.ofMillis(150))
        deliver(bank, changed, screen(passwords = 1))

        val store = EventDatabase.getInstance(AppContext.requireInstance())
        val logins = { store.getEntries(100).orEmpty().filter { it.json.optInt("id") == EventType.LMB_ACC_LOGIN.intId } }
        waitForApp(host) { logins().isNotEmpty() }
        assertEquals(listOf(bank to 1), logins().map { it.json.optString("package_name") to it.json.getJSONObject("extras").optInt("ui_password_fields") })
    }
}
