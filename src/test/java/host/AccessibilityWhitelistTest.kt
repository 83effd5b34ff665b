package host

import android.view.accessibility.AccessibilityEvent
import app.context.AppContext
import app.events2.EventType
import com.bd.android.shared.accessibility.BdAccessibilityService
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import storage.EventDatabase

/**
 * The accessibility whitelist the control stage sends ("accWl") keeps a package's events from the
 * detection rules; a toast of another package, handed on after it, still becomes a behaviour event.
 */
@RunWith(RobolectricTestRunner::class)
class AccessibilityWhitelistTest {
    @Test
    fun whitelistedPackageYieldsNoEvent() {
        val host = Host()
        enableAccessibilityService(host)
        startObserver(host, """{"min":["LMB_ACC_TOAST"],"max":["LMB_ACC_TOAST"],"accWl":["com.example.chat"]}""")

        val service = Robolectric.setupService(BdAccessibilityService::class.java)
        service.onServiceConnected()
        for (app in listOf("com.example.chat", "com.example.shop")) {
            service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED).apply {
                packageName = app
                className = "android.widget.Toast"
                text.add("Saved")
            })
        }

        val store = EventDatabase.getInstance(AppContext.requireInstance())
        val toasts = { store.getEntries(100).orEmpty().filter { it.json.optInt("id") == EventType.LMB_ACC_TOAST.intId } }
        waitForApp(host) { toasts().any { it.json.optString("package_name") == "com.example.shop" } }
        assertFalse(toasts().any { it.json.optString("package_name") == "com.example.chat" })
    }
}
