/*
 * Registers the device for push delivery through ConnectPushManager and passes incoming push
 * payloads on. setupPush reads appId and senderId from EvroVioProvider and reports an
 * InvalidConfiguration error if either is null. It then creates the shared PayloadParser on first
 * use, sets the dispatch meta and registers for the event topic. Its listener gets a PushResult
 * only from the onPushNimbusRegister callback. handlePush hands each payload to PushBroadcaster
 * first and then to EventDispatcher.
 */
package com.lantavia.evrovio.sdk.melnorex

import android.content.Context
import app.events.EventDispatcher
import com.bd.android.shared.NotInitializedException
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import payload.PayloadParser
import org.json.JSONObject
import push.ConnectPushManager
import push.PushBroadcaster
import push.PushRegistrationListener

object PushApi : CloudPushInterface {

    private const val TAG = "PushApi"
    private const val TOPIC_EVENT = "event"
    private var eventsManager: PayloadParser? = null

    /**
     * If getInstance throws NotInitializedException, the manager is initialized with the given
     * context and fetched again.
     */
    private fun getPushManager(ctx: Context): ConnectPushManager {
        return try {
            ConnectPushManager.getInstance()!!
        } catch (e: NotInitializedException) {
            ConnectPushManager.initialize(ctx)
            ConnectPushManager.getInstance()!!
        }
    }

    override fun handlePush(payload: JSONObject) {
        PushBroadcaster.broadcastPush(EvroVioProvider.context, payload)
        EventDispatcher.forwardPayload(payload)
    }

    fun setupPush(dispatchMeta: String, onCompleteListener: (EvroVioResponse<PushResult, EvroVioError>) -> Unit) {
        val pushAppID = EvroVioProvider.appId ?: return onCompleteListener.invoke(
            EvroVioResponse.Error(
                EvroVioResponseError.InvalidConfiguration.AppId
            )
        )
        val senderId = EvroVioProvider.senderId ?: return onCompleteListener.invoke(
            EvroVioResponse.Error(
                EvroVioResponseError.InvalidConfiguration.SenderId
            )
        )
        val context = EvroVioProvider.context

        // The parser is created once and kept in the object, so later setupPush calls reuse it.
        if (eventsManager == null) {
            eventsManager = PayloadParser(context)
        }

        val pushManager = getPushManager(context).apply {
            setDispatchMeta(dispatchMeta)
        }

        pushManager.register(
            senderId,
            "",
            pushAppID,
            TOPIC_EVENT,
            null,
            object : PushRegistrationListener {
                override fun onPushNimbusRegister(s: String?) {
                    onCompleteListener.invoke(EvroVioResponse.Success(PushResult(s)))
                }

                // This callback reports nothing, so a caller that only gets this callback never
                // hears back.
                override fun onPushGoogleRegister(p0: String?, p1: String?) {
                }
            }
        )
    }
}
