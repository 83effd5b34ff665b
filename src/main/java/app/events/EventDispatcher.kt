/*
 * Routes SDK events to the host. dispatch logs each event and hands it to a primary and then a
 * secondary callback. The object also subscribes itself to the default EventBus, which turns
 * invalid-credential notices into wrong-credentials events; register must run before those notices
 * can arrive and also attaches the subscription and account observers, which unregister detaches
 * again. setListener marks a listener as registered even when it is passed null, so the
 * missing-listener warning only shows before its first call. Raw JSON payloads are passed straight
 * to AppEventHandler.
 */
package app.events

import app.diagnostics.SdkLogger
import com.bd.android.shared.logging.FileLogging
import com.lantavia.evrovio.sdk.melnorex.ACCOUNT
import com.lantavia.evrovio.sdk.melnorex.AccountApi
import com.lantavia.evrovio.sdk.melnorex.SubscriptionApi
import com.lantavia.evrovio.sdk.melnorex.WrongCredentialsReason
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.core.FeaturesManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

internal object EventDispatcher {

    private var listener: ((Events) -> Unit)? = null
    private var secondaryListener: ((Events) -> Unit)? = null

    // Whether setListener has been called.
    private var listenerRegistered = false

    fun forwardPayload(payload: JSONObject) {
        AppEventHandler.handleAppEvent(payload)
    }

    fun dispatch(event: Events) {
        val message = "Sending event... ${event.eventName}"
        SdkLogger.verboseWithSdkTag(message)
        FileLogging.logToFile(message)

        // The warning only logs; dispatch still goes on and invokes whichever callbacks are
        // non-null.
        if (!listenerRegistered) {
            val message = "There is no listener registered for event. Nobody will receive it."
            SdkLogger.verboseWithSdkTag(message)
            FileLogging.logToFile(message)
        }

        listener?.invoke(event)
        secondaryListener?.invoke(event)
    }

    fun setListener(delegate: ((Events) -> Unit)?) {
        listener = delegate
        listenerRegistered = true
    }

    fun register() {
        SubscriptionApi.registerSubscriptionStatusObserver()
        AccountApi.registerAccountInfoObserver()
        // The isRegistered check makes repeated register calls harmless, since EventBus rejects
        // registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun unregister() {
        SubscriptionApi.unregisterSubscriptionStatusObserver()
        AccountApi.unregisterAccountInfoObserver()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    @Subscribe
    fun onInvalidCredentials(event: com.bd.android.shared.eventbus.Events.InvalidCredentials) {
        SdkLogger.verboseWithSdkTag("Sending Invalid Credentials event with reason: ${event.reason}...")

        // Features are cleared before the host is told, so listeners already see the cleared
        // state.
        FeaturesManager.clearFeatures()

        // Unknown reason strings map to null, and a wrong-credentials event is still dispatched
        // with that null reason.
        val reason = when(event.reason) {
            "LOGOUT" -> WrongCredentialsReason.LOGOUT
            "INVALID_JWT_TOKEN" -> WrongCredentialsReason.INVALID_JWT_TOKEN
            "EULA_BROKEN" -> WrongCredentialsReason.EULA_BROKEN
            "BLACKLISTED_TOKEN" -> WrongCredentialsReason.BLACKLISTED_TOKEN
            "NO_JWT_ACCESS_TOKEN" -> WrongCredentialsReason.NO_JWT_ACCESS_TOKEN
            "INVALIDATE_MANY" -> WrongCredentialsReason.INVALIDATE_MANY
            "DEVICE_REMOVED" -> WrongCredentialsReason.DEVICE_REMOVED
            "MEMBER_LEFT_GROUP" -> WrongCredentialsReason.MEMBER_LEFT_GROUP
            "MEMBER_REMOVED" -> WrongCredentialsReason.MEMBER_REMOVED
            "ACCOUNT_DELETED" -> WrongCredentialsReason.ACCOUNT_DELETED
            else -> null
        }

        dispatch(ACCOUNT.EVT_WRONG_CREDENTIALS(reason))
    }
}
