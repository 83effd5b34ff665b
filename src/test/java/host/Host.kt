package host

import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import cloud.CloudStandIn
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lantavia.security.MainActivity
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the part of Dart and of Android for the app under Robolectric: starts the launcher activity
 * (which registers the plug-ins), sends method calls on the engine's channels, listens on event
 * channels, starts the services the app asks Android to start and delivers broadcasts. Everything the
 * app sends back (replies, events, Dart method calls) is appended to [log].
 */
class Host(launchIntent: Intent? = null) {
    val log = mutableListOf<String>()

    init {
        // Each Host is a fresh app process: no Koin graph and no cached engine left from another test.
        org.koin.core.context.GlobalContext.stopKoin()
        FlutterEngineCache.getInstance().clear()
        AndroidKeyStoreStandIn.install()
        // A device has an ANDROID_ID (the app's device id is derived from it).
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver,
            android.provider.Settings.Secure.ANDROID_ID, "5f1e2d3c4b5a6978")
        current = this
    }
    val context = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val binders = mutableMapOf<Intent.FilterComparison, android.os.IBinder?>()

    /** The cloud stand-in (and its web-protection part) on the loopback port the app's server settings name, fresh for each Host. */
    val cloud: CloudStandIn = run {
        running?.stop()
        // Another test run on this machine may hold the port for a while: wait for it.
        val deadline = System.currentTimeMillis() + 120_000
        var standIn: CloudStandIn? = null
        while (standIn == null) {
            try {
                standIn = CloudStandIn.start(CloudStandIn.DEFAULT_PORT)
            } catch (busy: java.net.BindException) {
                if (System.currentTimeMillis() > deadline) throw busy
                Thread.sleep(200)
            }
        }
        standIn.also { running = it }
    }
    /** The launcher activity, started with [launchIntent] when given (e.g. a notification's tap). */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup().get()
    val engine = activity.flutterEngine!!
    val dart: DartExecutor = engine.dartExecutor

    init {
        // The device is online: its active network reaches the internet (validated, as Android marks it).
        val connectivity = context.getSystemService(android.net.ConnectivityManager::class.java)!!
        val capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // The device has memory to spare (Robolectric reports none available).
        shadowOf(context.getSystemService(android.app.ActivityManager::class.java)).setMemoryInfo(
            android.app.ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 2L shl 30; threshold = 256L shl 20 })
    }

    init {
        dart.setDartListener { channel, method, arguments, result ->
            log += "dart $channel.$method ${json(arguments)}"
            result?.success(null)
        }
        // Firebase hands the app its token on its first run
        fcmToken("fcm-token-0")
    }

    /** Dart's engines: the app's own, and the background one that startAndroidService caches. */
    private fun executors(): List<DartExecutor> =
        listOfNotNull(dart, FlutterEngineCache.getInstance().get(BACKGROUND_ENGINE)?.dartExecutor).distinct()

    /**
     * Sends the call and, as Dart awaits its future, waits up to [waitMillis] for a reply that the
     * app sends later (from a worker thread through the main looper).
     */
    fun call(channel: String, method: String, arguments: Any? = null, waitMillis: Long = 10_000): Reply {
        var reply = Reply("none", null)
        val target = executors().firstOrNull { it.hasMethodCallHandler(channel) } ?: dart
        target.invokeFromDart(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply("error", errorCode, errorMessage)
            }
            override fun notImplemented() { reply = Reply("notImplemented", null) }
        })
        idle()
        waitFor(waitMillis) { reply.kind != "none" }
        log += "reply $channel.$method $reply"
        return reply
    }

    /** Lets the app's threads and main looper run until [done], for at most [millis]; answers whether it came. */
    fun waitFor(millis: Long = 10_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }
        return done()
    }

    /** The titles of the notifications the app has posted. */
    fun notificationTitles(): List<String?> =
        shadowOf(context.getSystemService(android.app.NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(android.app.Notification.EXTRA_TITLE) }

    /** Dart's usual start: the background service without a permanent notification, then initializeAndroid. */
    fun startAndInitialize() {
        call("evrovio_background_service", "startAndroidService", mapOf("permanentServiceNotificationSettings" to null))
        initialize()
    }

    /**
     * Dart's start with the permanent protection notification, which the feature modules (scam alert, app anomaly,
     * chat protection, app lock...) are built with.
     */
    fun startProtectionAndInitialize() {
        call("evrovio_background_service", "startAndroidService", mapOf("permanentServiceNotificationSettings" to arguments(
            """{"id": 1001, "title": "Protection is on", "message": "On", "iconResName": "ic_notification", "iconResDefType": "drawable",
            "channelSettings": {"id": "foreground_services", "name": "Protection", "description": "d", "shouldShowBadge": false}}""")))
        initialize()
    }

    private fun initialize() {
        call("evrovio", "initializeAndroid", mapOf("partnerId" to "com.lantavia", "appId" to "security",
            "firebaseId" to "sender", "clientId" to "client"))
    }

    fun listen(channel: String) {
        val target = executors().firstOrNull { it.hasStreamHandler(channel) } ?: dart
        target.listenFromDart(channel, null, object : EventChannel.EventSink {
            override fun success(event: Any?) { log += "event $channel ${json(event)}" }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                log += "event-error $channel $errorCode $errorMessage"
            }
            override fun endOfStream() { log += "event-end $channel" }
        })
        idle()
    }

    /** Firebase's messaging server: hands a new FCM token to the app's messaging service. */
    fun fcmToken(token: String) {
        messagingService().onNewToken(token)
        idle()
    }

    /** Firebase's messaging server: hands a data message to the app's messaging service. */
    fun fcmMessage(data: Map<String, String>) {
        messagingService().onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build())
        idle()
    }

    /**
     * The service the manifest declares for com.google.firebase.MESSAGING_EVENT, on the app's context.
     * Made directly and attached to the app's context.
     */
    private fun messagingService(): FirebaseMessagingService {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName)
        val name = context.packageManager.queryIntentServices(intent, 0).first().serviceInfo.name
        val service = Class.forName(name).getDeclaredConstructor().newInstance() as FirebaseMessagingService
        ReflectionHelpers.callInstanceMethod<Any>(ContextWrapper::class.java, service, "attachBaseContext",
            ReflectionHelpers.ClassParameter.from(Context::class.java, context))
        return service
    }

    fun broadcast(action: String, extras: JSONObject = JSONObject()) {
        val intent = Intent(action).setPackage(context.packageName)
        extras.keys().forEach { key ->
            when (val v = extras.get(key)) {
                is Boolean -> intent.putExtra(key, v)
                is Int -> intent.putExtra(key, v)
                is Long -> intent.putExtra(key, v)
                else -> intent.putExtra(key, v.toString())
            }
        }
        context.sendBroadcast(intent)
        idle()
    }

    /** Runs what is queued on the main looper and starts or stops the services the app asked for. */
    fun idle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            val app = shadowOf(context)
            val started = app.nextStartedService ?: run {
                val stopped = app.nextStoppedService ?: return
                services.remove(stopped.component!!.className)?.destroy()
                return@repeat
            }
            deliver(started)
        }
    }

    /** The running instance of a service the app started (null when it is not running). */
    @Suppress("UNCHECKED_CAST")
    fun <T : Service> service(type: Class<T>): T? = services[type.name]?.get() as T?

    private fun deliver(intent: Intent) {
        val name = intent.component?.className ?: return
        controller(name, intent).withIntent(intent).startCommand(0, services.size)
        log += "service $name ${intent.action}"
    }

    /** The running instance of the app's service [name], created (on the main thread) when it is not running. */
    @Suppress("UNCHECKED_CAST")
    private fun controller(name: String, intent: Intent) = services.getOrPut(name) {
        Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
    }

    /**
     * Android's side of the app binding its own service [component] (ServiceBindingStandIn hands the bind here, on
     * the main thread): the service is created unless it runs, its binder made once for each intent, and handed
     * to the connection.
     */
    fun connect(component: android.content.ComponentName, intent: Intent, connection: android.content.ServiceConnection) {
        val binder = binders.getOrPut(Intent.FilterComparison(intent)) { controller(component.className, intent).get().onBind(intent) }
        connection.onServiceConnected(component, binder)
    }

    data class Reply(val kind: String, val value: Any?, val message: String? = null) {
        override fun toString() = if (kind == "error") "error $value ${message ?: ""}".trim() else "$kind ${json(value)}"
    }

    companion object {
        const val BACKGROUND_ENGINE = "evrovio_background_isolate_flutter_engine"
        /** The app process's host (each test class and the host example run one at a time). */
        var current: Host? = null
        private var running: CloudStandIn? = null

        fun json(value: Any?): String = when (value) {
            null -> "null"
            is Map<*, *> -> JSONObject(value).toString()
            is List<*> -> JSONArray(value).toString()
            is String -> JSONObject.quote(value)
            else -> value.toString()
        }

        /** A JSON argument text as Dart's standard codec would deliver it: maps, lists and plain values. */
        fun arguments(text: String): Any? {
            val t = text.trim()
            if (t.isEmpty()) return null
            return plain(org.json.JSONTokener(t).nextValue())
        }

        private fun plain(v: Any?): Any? = when (v) {
            JSONObject.NULL -> null
            is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
            is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
            else -> v
        }
    }
}
