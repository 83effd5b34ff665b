/*
 * Filters incoming push notification bundles and forwards the accepted ones into the foreground
 * data flow. handlePushNotification drops payloads that are missing or that arrive while
 * LoginService reports no login. It then parses the app_fields and user_fields JSON strings with
 * Moshi and checks the result against the config stored by
 * initSupportedPushDestinationsAndPayloadTypes. A notification passes only if its connect target
 * matches a supported destination and its notification type and subtype, or its event, are listed.
 * Accepted notifications may be transformed by PushNotificationEventHandler before
 * DataFlowManager.onEventReceived gets them, and getPushReceiverConfig separately decodes a
 * receiver config from an Intent extra.
 */
package com.lantavia.evrovio.framework

import android.content.Intent
import android.os.Bundle

import com.squareup.moshi.Moshi

import com.lantavia.evrovio.bridge.sdkmodules.event_handler.PushNotificationEventHandler
import com.lantavia.evrovio.datasource.services.commands.LoginService
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.push.AppFields
import com.lantavia.evrovio.model.push.EvrovioPushNotification
import com.lantavia.evrovio.model.push.PushNotificationsConfig
import com.lantavia.evrovio.model.push.PushPayloadEventType
import com.lantavia.evrovio.model.push.PushPayloadNotificationSubType
import com.lantavia.evrovio.model.push.PushPayloadNotificationType
import com.lantavia.evrovio.model.push.PushPayloadTopicType
import com.lantavia.evrovio.model.push.UserFields
import com.lantavia.evrovio.model.push.receiver.PushReceiverConfig
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

import app.notification.PushNotificationHandler

import app.dataflow.foreground.DataFlowManager

/**
 * Implements PushNotificationHandler; its only mutable state is the supported config, which every
 * handlePushNotification call reads.
 */
class EvrovioPushNotificationsManager(
    private val moshi: Moshi,
    private val service: LoginService,
    private val dataFlowManager: DataFlowManager,
    private val pushNotificationEventHandler: PushNotificationEventHandler,
) : PushNotificationHandler {

    companion object {
        /**
         * Bundle keys whose values are JSON strings for the app fields and user fields of a push.
         */
        const val PUSH_INTENT_EXTRA_APP_FIELDS_KEY = "app_fields"
        const val PUSH_INTENT_EXTRA_USER_FIELDS_KEY = "user_fields"
    }

    /**
     * Starts with five empty lists, so every any() check below is false and every push is rejected
     * until initSupportedPushDestinationsAndPayloadTypes replaces it.
     */
    private var supportedPushNotificationsConfig: PushNotificationsConfig = PushNotificationsConfig(
        listOf(),
        listOf(),
        listOf(),
        listOf(),
        listOf()
    )

    /**
     * Both checks must hold. The destination match compares deviceId and appId on the same config
     * entry, so an entry with the right device but another app does not count.
     */
    private fun isPushNotificationSupported(pushNotification: EvrovioPushNotification): Boolean {
        val topicType = PushPayloadTopicType.fromString(pushNotification.appFields.topic)

        val isSupportedPushDestination =
            supportedPushNotificationsConfig.supportedPushDestinations.any {
                it.deviceId == pushNotification.appFields.connectTarget.deviceId
                        && it.appId == pushNotification.appFields.connectTarget.appId
            }

        // The when covers NOTIFICATION, EVENT and NOT_SUPPORTED. notificationParams may be null,
        // in which case fromString receives null for both type and subtype.
        val isSupportedPushNotificationTypeAndSubType = when (topicType) {
            PushPayloadTopicType.NOTIFICATION -> {
                isSupportedByPayloadNotificationTypeAndSubType(
                    notificationType = PushPayloadNotificationType.fromString(
                        pushNotification.appFields.notificationParams?.notificationType
                    ),
                    notificationSubtype = PushPayloadNotificationSubType.fromString(
                        pushNotification.appFields.notificationParams?.notificationSubtype
                    )
                )
            }

            PushPayloadTopicType.EVENT -> isSupportedByPayloadEventType(
                PushPayloadEventType.fromString(pushNotification.appFields.event)
            )

            PushPayloadTopicType.NOT_SUPPORTED -> {
                false
            }
        }

        return isSupportedPushDestination
                && isSupportedPushNotificationTypeAndSubType
    }

    private fun isSupportedByPayloadEventType(eventType: PushPayloadEventType): Boolean {
        return supportedPushNotificationsConfig.pushPayloadEventTypes.any { it == eventType }
    }

    /**
     * Type and subtype are checked independently, not as pairs. With types [A] and subtypes [X,
     * Y], a payload of type A and subtype Y passes because each value is listed on its own.
     */
    private fun isSupportedByPayloadNotificationTypeAndSubType(
        notificationType: PushPayloadNotificationType,
        notificationSubtype: PushPayloadNotificationSubType
    ): Boolean {
        val isPayloadNotificationTypeSupported =
            supportedPushNotificationsConfig.pushPayloadNotificationTypes.any {
                it == notificationType
            }

        val isPayloadNotificationSubTypeSupported =
            supportedPushNotificationsConfig.pushPayloadNotificationSubTypes.any {
                it == notificationSubtype
            }

        return isPayloadNotificationTypeSupported && isPayloadNotificationSubTypeSupported
    }

    /**
     * Returns null when app_fields is absent, empty, decodes to null or throws. user_fields is
     * optional: a missing or empty value only leaves it null, so a valid app_fields alone still
     * yields a notification.
     */
    private fun parsePushNotification(pushNotificationPayload: Bundle): EvrovioPushNotification? {
        val appFieldsInfo = pushNotificationPayload.getString(PUSH_INTENT_EXTRA_APP_FIELDS_KEY)
        val userFieldsInfo = pushNotificationPayload.getString(PUSH_INTENT_EXTRA_USER_FIELDS_KEY)

        return try {
            val appFields: AppFields? = if (appFieldsInfo != null) {
                if (appFieldsInfo.isNotEmpty()) {
                    moshi.adapter(AppFields::class.java).fromJson(appFieldsInfo)
                } else {
                    // An empty app_fields is logged as an error because the result needs
                    // appFields, while an empty user_fields below only warns.
                    DebugLogger.e(
                        PLUGIN_TAG,
                        "Push Notification json parsing failed - appFields empty json"
                    )
                    null
                }
            } else {
                null
            }

            val userFields: UserFields? = if (userFieldsInfo != null) {
                if (userFieldsInfo.isNotEmpty()) {
                    moshi.adapter(UserFields::class.java).fromJson(userFieldsInfo)
                } else {
                    DebugLogger.w(
                        PLUGIN_TAG,
                        "Push Notification json parsing - userFields empty json"
                    )
                    null
                }
            } else {
                null
            }

            appFields?.let {
                EvrovioPushNotification(it, userFields)
            }
        } catch (exception: Exception) {
            // An exception from either adapter, such as malformed JSON, ends here, so a bad
            // user_fields also discards an otherwise valid app_fields.
            DebugLogger.e(PLUGIN_TAG, "Push Notification parse error", exception)
            null
        }
    }

    /**
     * Reads the pushReceiverConfig string extra and decodes it. It returns null both when the
     * extra is missing and when decoding throws, so callers cannot tell the two cases apart.
     */
    fun getPushReceiverConfig(intent: Intent): PushReceiverConfig? {
        val pushReceiverConfigJson = intent.getStringExtra("pushReceiverConfig")
        DebugLogger.i(PLUGIN_TAG, "PushReceiverConfig - json: $pushReceiverConfigJson")

        return if (pushReceiverConfigJson != null) {
            try {
                moshi.adapter(PushReceiverConfig::class.java).fromJson(pushReceiverConfigJson)
            } catch (exception: Exception) {
                DebugLogger.e(PLUGIN_TAG, "PushReceiverConfig parse error", exception)
                null
            }
        } else {
            null
        }
    }

    /**
     * The guards run in order, so nothing is parsed for a null payload or a logged-out session.
     */
    override fun handlePushNotification(pushNotificationPayload: Bundle?) {
        if (pushNotificationPayload == null) {
            DebugLogger.w(
                PLUGIN_TAG,
                "handlePushNotification - Received Push Notification with missing payload"
            )
            return
        }

        if (!service.isLoggedIn()) {
            DebugLogger.w(
                PLUGIN_TAG,
                "handlePushNotification - Received Push Notification while not logged-in"
            )
            return
        }

        DebugLogger.w(
            PLUGIN_TAG,
            "handlePushNotification - Received Push Notification with payload"
        )

        // let is used here only as a scoped binding; the null result is handled by the first
        // branch.
        parsePushNotification(pushNotificationPayload).let { pushNotification ->
            if (pushNotification == null) {
                DebugLogger.w(
                    PLUGIN_TAG,
                    "handlePushNotification - Failed to parse Push Notification payload: $pushNotificationPayload"
                )
            } else if (isPushNotificationSupported(pushNotification)) {
                DebugLogger.w(
                    PLUGIN_TAG,
                    "handlePushNotification - Received supported Push Notification: $pushNotification"
                )

                // Stays false when the event handler is unsupported; it only feeds the handler's
                // shouldSendEventToApp decision.
                var shouldInsertIntoForegroundDataFlow = false
                // Only decided by the event handler when it supports the event
                var shouldSkipSendingToApp = false

                // Only a supported handler can transform the event and decide on skipping. For
                // example, with the foreground data flow active and shouldSendEventToApp returning
                // false, shouldSkipSendingToApp becomes true, and the container still reaches
                // onEventReceived with that flag.
                val eventContainerModel: EventContainerModel? =
                    if (pushNotificationEventHandler.isSupportedEventHandler()) {
                        shouldInsertIntoForegroundDataFlow =
                            dataFlowManager.isForegroundEventsDataFlow()

                        pushNotificationEventHandler.transformEventAndWrapWithEventContainerModel(
                            pushNotification
                        ).also {
                            // Runs inside also, so the container is built before the send decision
                            // is requested; the flag stores the negation of the handler's answer.
                            shouldSkipSendingToApp = !pushNotificationEventHandler.shouldSendEventToApp(
                                pushNotification,
                                shouldInsertIntoForegroundDataFlow
                            )
                        }
                    } else {
                        null
                    }

                // When no handler container exists, falls back to wrapping the raw parsed
                // notification with the current time, so every supported push is still emitted.
                val eventContainerModelToEmit = eventContainerModel ?: EventContainerModel(
                    timestamp = System.currentTimeMillis(),
                    event = pushNotification,
                )

                dataFlowManager.onEventReceived(
                    eventContainerModelToEmit,
                    shouldSkipSendingToApp
                )
            } else {
                DebugLogger.w(
                    PLUGIN_TAG,
                    "handlePushNotification - Received Push Notification is not currently supported: $pushNotification"
                )
            }
        }
    }

    /**
     * Replaces the whole filter config at once; pushes handled before this call see the empty
     * default and are rejected.
     */
    fun initSupportedPushDestinationsAndPayloadTypes(
        pushNotificationsConfig: PushNotificationsConfig
    ) {
        this.supportedPushNotificationsConfig = pushNotificationsConfig
    }
}
