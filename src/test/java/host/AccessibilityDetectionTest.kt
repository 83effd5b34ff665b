package host

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import app.context.AppContext
import app.events2.EventType
import com.bd.android.shared.accessibility.BdAccessibilityService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.EventDatabase

/**
 * With the observer running, the window of Settings' "install unknown apps" page of an installed
 * app passes the detection rules and is kept in the observer's event store as a behaviour event naming
 * that app.
 */
@RunWith(RobolectricTestRunner::class)
class AccessibilityDetectionTest {
    @Test
    fun unknownSourcesPageBecomesABehaviourEvent() {
        val host = Host()
        val browser = "com.example.browser"
        // Android binds the accessibility service and hands it the settings page, whose header names the app
        val service = startAccessibilityObserver(host, browser, "Example Browser", "LMB_PERM_INSTALL_FROM_UNKNOWN_SOURCES")
        val page = AccessibilityNodeInfo.obtain().apply { packageName = "com.android.settings" }
        shadowOf(page).addChild(AccessibilityNodeInfo.obtain().apply {
            packageName = "com.android.settings"
            viewIdResourceName = "com.android.settings:id/entity_header_title"
            text = "Example Browser"
        })
        shadowOf(service).setRootInActiveWindow(page)
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = "com.android.settings"
            className = "com.android.settings.Settings\$ManageAppExternalSourcesActivity"
        })

        val store = EventDatabase.getInstance(AppContext.requireInstance())
        waitForApp(host) {
            store.getEntries(100)?.any {
                it.json.optInt("id") == EventType.LMB_PERM_INSTALL_FROM_UNKNOWN_SOURCES.intId &&
                    it.json.optString("package_name") == browser
            } == true
        }
    }
}

/**
 * An installed app with a label, the accessibility service switched on by the user and bound by Android, and the
 * observer running with the app-install monitor (which knows the apps' labels) and the rule under test.
 */
fun startAccessibilityObserver(host: Host, app: String, label: String, rule: String): BdAccessibilityService {
    shadowOf(host.context.packageManager).installPackage(PackageInfo().apply {
        packageName = app
        applicationInfo = ApplicationInfo().apply { packageName = app; nonLocalizedLabel = label }
    })
    enableAccessibilityService(host)
    startObserver(host, """{"min":["LMB_GLOBAL_APP_INSTALL","$rule"], "max":["LMB_GLOBAL_APP_INSTALL","$rule"]}""")
    return Robolectric.setupService(BdAccessibilityService::class.java).apply { onServiceConnected() }
}

/** The user has switched the app's accessibility service on in Android's settings. */
fun enableAccessibilityService(host: Host) = Settings.Secure.putString(host.context.contentResolver,
    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "${host.context.packageName}/${BdAccessibilityService::class.java.name}")
