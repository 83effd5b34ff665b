/*
 * Turns failed app-unlock events from the AppLock SDK into an in-app notification and a system
 * notification. processEvent routes by event class name to handleOnAppUnlockAction, which decodes
 * the JSON container with Moshi under a mutex and drops successful unlocks.
 * createOrUpdateAppLockUnlockAttemptNotification then emits an in-app payload and builds an
 * Android notification, which the notifications manager is asked to show. shouldSendEventToApp and
 * transformEventAndWrapWithEventContainerModel always throw IllegalAccessException.
 */
package com.lantavia.evrovio.applock.bridge.event_handler

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.lantavia.applock.sdk.commands.APP_LOCK
import com.lantavia.applock.sdk.commands.UnlockType
import com.lantavia.evrovio.applock.internal.datasource.feature_settings.InternalFeatureSettingsProvider
import com.lantavia.evrovio.applock.internal.model.notifications.AppLockUnlockAttemptNotificationPayload
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AppLockSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AppLockEventHandler
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.core.PhotoDetails
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.createNotification
import com.lantavia.evrovio.util.createNotificationPendingIntent
import com.lantavia.evrovio.util.resolveAppNameByPackage
import com.squareup.moshi.Moshi
import app.resids.AppLockStrings
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import notifications3.InAppNotificationEmitter

internal class AppLockEventHandlerImpl(private val context: Context,
	private val moshi: Moshi,
	private val settingsService: AppLockSettingsService,
	private val evrovioNotificationsManager: EvrovioNotificationsManager,
	private val inAppNotificationsManager: InAppNotificationEmitter
) : AppLockEventHandler {
	override fun shouldSendEventToApp(event: Events, isForegroundEventsDataFlow: Boolean?): Boolean {
		throw(IllegalAccessException("AppLockEventHandler - shouldSendEventToApp - not supported"))
	}

	override fun transformEventAndWrapWithEventContainerModel(event: Events): EventContainerModel? {
		throw(IllegalAccessException("AppLockEventHandler - transformEventAndWrapWithEventContainerModel - not supported"))
	}

	override fun isSupportedEventHandler(): Boolean = true

	override fun isSupportedEvrovioSdkEvent(event: Events): Boolean {
		return when (event) {
			is APP_LOCK.EVT_APP_UNLOCK -> true
			else -> false
		}
	}

	/**
	 * eventId is compared with the fully qualified JVM class name of EVT_APP_UNLOCK, and any other
	 * id is ignored without logging; inForeground is not used.
	 */
	override suspend fun processEvent(eventId: String, eventModelJson: String, inForeground: Boolean, eventEmitter: (EventContainerModel, Boolean) -> Unit) {
		when (eventId) {
			APP_LOCK.EVT_APP_UNLOCK::class.java.name -> handleOnAppUnlockAction(eventModelJson, eventEmitter)
		}
	}

	// Serializes the handling of unlock events so notifications are created or updated one at a time
	private val mutex = Mutex()
	private suspend fun handleOnAppUnlockAction(eventModelJson: String, eventEmitter: (EventContainerModel, Boolean) -> Unit) {
		// withLock releases the mutex even when the block returns early, and runCatching turns bad
		// JSON, a wrong event type or a failed settings cast into a logged error instead of a
		// thrown one.
		mutex.withLock {
			runCatching {
				val eventModelAdapter = moshi.adapter(EventContainerModel::class.java)
				// A null from Moshi returns from the whole method, so nothing is shown.
				val eventModel = eventModelAdapter.fromJson(eventModelJson) ?: return

				// If the decoded event is of another type, this cast throws and onFailure logs it.
				val unlockData = eventModel.event as APP_LOCK.EVT_APP_UNLOCK
				// A true status means the unlock succeeded; only failed attempts go on to produce
				// notifications.
				if (unlockData.status) {
					DebugLogger.i("$PLUGIN_TAG handleOnAppUnlockAction", "skipping handling successful unlock attempt")
					return
				}

				// A null result, from missing settings or an unbuilt notification, ends handling
				// before the system manager is called, though the in-app emission may already have
				// happened.
				val resultPair = createOrUpdateAppLockUnlockAttemptNotification(
					context, eventEmitter, unlockData.packageName, unlockData.photoDetails, unlockData.unlockType
				) ?: return

				evrovioNotificationsManager.attemptShowNotification(context, resultPair.first, resultPair.second)
			}.onFailure {
				DebugLogger.e("$PLUGIN_TAG handleOnAppUnlockAction", "failed", it)
			}
		}
	}

	private fun createOrUpdateAppLockUnlockAttemptNotification(
		context: Context, eventEmitter: (EventContainerModel, Boolean) -> Unit, packageName: String, photoDetails: PhotoDetails?, unlockType: UnlockType
	): Pair<Notification, Int>? {
		// If the service is not an InternalFeatureSettingsProvider, this cast throws and the
		// caller's runCatching logs it.
		val notificationSettings = (settingsService as InternalFeatureSettingsProvider).settings.unlockAttemptNotificationSettings
		if (notificationSettings == null) {
			DebugLogger.e("$PLUGIN_TAG createOrUpdateAppLockUnlockAttemptNotification", "failed - notification settings not available")
			return null
		}

		// The inner payload records the package, whether a photo exists (photoDetails non-null)
		// and the unlock type; it is nested as a JSON string inside NotificationPayload, whose
		// second field is the current time in milliseconds as text.
		val notificationDataPayloadString = moshi.adapter(AppLockUnlockAttemptNotificationPayload::class.java)
			.toJson(AppLockUnlockAttemptNotificationPayload(packageName, photoDetails != null, unlockType))
		val notificationPayload = NotificationPayload(
			notificationSettings.id, System.currentTimeMillis().toString(), jsonData = notificationDataPayloadString
		)
		// The whole payload is serialized again so it can be carried by the pending intent.
		val notificationPayloadString = moshi.adapter(NotificationPayload::class.java)
			.toJson(notificationPayload)

		// The in-app notification is emitted before the system one is built, so it goes out even
		// if createNotification later returns null.
		inAppNotificationsManager.emitNotification(notificationPayload, eventEmitter)
		var appName: String? = resolveAppNameByPackage(context, packageName)
		// A result equal to the package name counts as unresolved: com.example.x resolving to
		// com.example.x selects the unknown-app message.
		if (appName == packageName)
			appName = null
		// Unknown app takes precedence, then photo, then plain; with appName Maps and a photo, the
		// photo message is formatted with Maps.
		val message = when {
			appName == null -> context.getString(AppLockStrings.unlockAttemptUnknownAppMessage)
			photoDetails != null -> context.getString(AppLockStrings.unlockAttemptPhotoMessage, appName)
			else -> context.getString(AppLockStrings.unlockAttemptMessage, appName)
		}
		val title = context.getString(AppLockStrings.unlockAttemptTitle)
		// The notification uses maximum channel importance and high priority, and a null from
		// createNotification makes this method return null.
		val androidNotification = createNotification(context, title, message, notificationSettings.iconResName, notificationSettings.iconResDefType,
			notificationSettings.channelSettings, pendingIntent = createNotificationPendingIntent(context, 500, notificationPayloadString),
			channelImportance = NotificationManager.IMPORTANCE_MAX, notificationPriority = NotificationCompat.PRIORITY_HIGH
		) ?: return null
		return Pair(androidNotification, notificationSettings.id)
	}
}
