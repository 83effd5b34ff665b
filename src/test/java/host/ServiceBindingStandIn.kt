package host

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/**
 * Android's binding of the app's own services (a Robolectric shadow, named in robolectric.properties for every
 * test and the host example): on the main thread, as Android does, the host creates the service unless it runs
 * and hands its binder to the connection. Binds to other apps' services stay Robolectric's own.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
class ServiceBindingStandIn : ShadowContextImpl() {
    @Implementation
    override fun bindService(intent: Intent, connection: ServiceConnection, flags: Int): Boolean {
        val host = Host.current
        val app = RuntimeEnvironment.getApplication()
        val component = intent.component ?: app.packageManager.resolveService(intent, 0)?.serviceInfo?.let { ComponentName(it.packageName, it.name) }
        if (host == null || component?.packageName != app.packageName) return super.bindService(intent, connection, flags)
        val bound = Intent(intent).setComponent(component)
        Handler(Looper.getMainLooper()).post { host.connect(component, bound, connection) }
        return true
    }
}
