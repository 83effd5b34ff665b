package host

import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import app.context.AppContext
import app.events2.EventType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.EventDatabase

/**
 * Settings' prompt to activate a device admin app becomes a behaviour event naming the installed
 * app whose label the prompt shows.
 */
@RunWith(RobolectricTestRunner::class)
class AccessibilityDeviceAdminTest {
    @Test
    fun deviceAdminPromptBecomesABehaviourEvent() {
        val host = Host()
        val remote = "com.example.remote"
        val service = startAccessibilityObserver(host, remote, "Example Remote", "LMB_ACC_DEVICE_ADMIN_PROMPT")
        val prompt = AccessibilityNodeInfo.obtain().apply {
            packageName = "com.android.settings"
            className = "android.widget.FrameLayout"
        }
        for ((id, label) in listOf("admin_name" to "Example Remote", "admin_warning" to "Activating this admin app…")) {
            shadowOf(prompt).addChild(AccessibilityNodeInfo.obtain().apply {
                packageName = "com.android.settings"
                viewIdResourceName = "com.android.settings:id/$id"
                text = label
            })
        }
        shadowOf(service).setRootInActiveWindow(prompt)
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = "com.android.settings"
            className = "com.android.settings.DeviceAdminAdd"
        })

        val store = EventDatabase.getInstance(AppContext.requireInstance())
        waitForApp(host) {
            store.getEntries(100)?.any {
                it.json.optInt("id") == EventType.LMB_ACC_DEVICE_ADMIN_PROMPT.intId &&
                    it.json.optString("package_name") == remote
            } == true
        }
    }
}
