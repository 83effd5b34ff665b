package push

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import com.bd.android.connect.push.FcmRegistrar
import com.bd.android.connect.push.PushHttpRequest
import com.bd.android.shared.NotInitializedException
import connect.login.ConnectLoginMelnoRex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Push registration for the app: the FCM token from FcmRegistrar, and the registration of that
 * token with the cloud (connect/push) through PushHttpRequest, which stores each entry and retries.
 */
class ConnectPushManager private constructor(context: Context) {
    private val fcmRegistrar = FcmRegistrar(context)
    private val httpRequest = PushHttpRequest(context)

    /** Gets the FCM token for the sender; the listener's onPushGoogleRegister receives (sender, token). */
    fun registerPushListener(senderId: String, listener: PushRegistrationListener?, activity: Activity?) {
        fcmRegistrar.register(senderId, listener, activity)
    }

    fun register(senderId: String, listener: PushRegistrationListener?, activity: Activity?) {
        registerPushListener(senderId, listener, activity)
    }

    /**
     * Registers appId's topic for pushes: with the given token, or, when it is empty, with the token
     * FCM gives for the sender.
     */
    fun register(
        senderId: String,
        token: String?,
        appId: String,
        topic: String,
        connectDestination: JSONObject?,
        listener: PushRegistrationListener?,
    ) {
        if (!token.isNullOrEmpty()) {
            sendToken(senderId, token, appId, topic, connectDestination, listener)
            return
        }
        registerPushListener(senderId, object : PushRegistrationListener {
            override fun onPushGoogleRegister(pushId: String?, pushType: String?) {
                if (pushType != null) sendToken(senderId, pushType, appId, topic, connectDestination, listener)
            }

            override fun onPushNimbusRegister(pushId: String?) {
            }
        }, null)
    }

    /** Sends the FCM token of the sender to the cloud for appId's topic. */
    fun sendToken(
        senderId: String,
        token: String,
        appId: String,
        topic: String,
        connectDestination: JSONObject?,
        listener: PushRegistrationListener?,
    ) {
        httpRequest.registerPush(listener, senderId, token, appId, topic, connectDestination)
    }

    fun registerGoogleToken(
        senderId: String,
        token: String,
        appId: String,
        topic: String,
        connectDestination: JSONObject?,
        listener: PushRegistrationListener?,
    ) = sendToken(senderId, token, appId, topic, connectDestination, listener)

    fun unregister(
        senderId: String,
        appId: String,
        topic: String,
        connectDestination: JSONObject?,
        callback: PushUnregisterCallback?,
    ) {
        httpRequest.unregisterAsync(callback, senderId, topic, appId, connectDestination)
    }

    /** Sends again every stored registration (after a new FCM token, or at login). */
    fun refreshRegistrations() {
        httpRequest.retryPendingRegistrations()
    }

    /** Unregisters every stored registration; blocks on the requests. */
    fun unregisterAllPushSync(): ConnectLoginMelnoRex.CloudAnswer = httpRequest.unregisterAll()

    fun setDispatchMeta(dispatchMeta: String?) {
        fcmRegistrar.setWebhookDispatchMeta(dispatchMeta)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: ConnectPushManager? = null
        private val debugHistory = PushDebugHistory(PushDebugConfig())

        @JvmStatic
        @Synchronized
        fun init(context: Context) {
            if (instance == null) instance = ConnectPushManager(context.applicationContext)
        }

        @JvmStatic
        fun initialize(context: Context) = init(context)

        @JvmStatic
        fun isInitialized(): Boolean = instance != null

        @JvmStatic
        fun getInstance(): ConnectPushManager =
            instance ?: throw NotInitializedException("ConnectPushManager not initialized")

        @JvmStatic
        internal fun getDebugHistory(): PushDebugHistory = debugHistory

        /** At login: the stored registrations are sent again. */
        @JvmStatic
        fun registerPush(context: Context) {
            init(context)
            getInstance().refreshRegistrations()
        }

        /** At logout: every stored registration is dropped, off the calling thread. */
        @JvmStatic
        fun unregisterPush(context: Context) {
            init(context)
            CoroutineScope(Dispatchers.IO).launch { getInstance().unregisterAllPushSync() }
        }
    }
}
