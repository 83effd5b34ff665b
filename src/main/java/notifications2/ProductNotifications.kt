/*
 * Decides whether to post three one-time product notifications (new password manager, new web
 * protection, update to DIP) and posts them. Each public entry point runs guard checks in a fixed
 * order: notifications enabled, feature or module support, login, and a stored "already triggered"
 * flag. The password manager and DIP flows then fetch subscriptions through a callback and notify
 * only when the required subscriptions are active. Posting builds a Moshi-serialized payload, a
 * pending intent, a high-priority channel and a notification. After the show request it writes the
 * matching flag to SettingsStore, so later checks stop that flow.
 */
package notifications2

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build

import com.squareup.moshi.Moshi

import com.lantavia.evrovio.datasource.services.commands.DefaultAppSettingsService
import com.lantavia.evrovio.datasource.services.commands.LoginService
import com.lantavia.evrovio.datasource.services.commands.SubscriptionsService
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.model.default_app_settings.DefaultAppSettings
import com.lantavia.evrovio.model.default_app_settings.EngagementCardType
import com.lantavia.evrovio.model.default_app_settings.EngagementCards
import com.lantavia.evrovio.model.default_app_settings.ModuleType
import com.lantavia.evrovio.model.default_app_settings.StateType
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.settings.common.notification.NotificationChannelType
import com.lantavia.evrovio.model.subscriptions.Subscription
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.SubscriptionUtils
import com.lantavia.evrovio.util.createNotification
import com.lantavia.evrovio.util.createNotificationChannelSettings
import com.lantavia.evrovio.util.createNotificationPendingIntent
import com.lantavia.evrovio.util.resolveAppNameByPackage

import app.config2.AppConfigReader
import app.dataflow.foreground.DataFlowManager
import resources.R
import app.settings.SettingsStore

import notifications3.InAppNotificationEmitter

/**
 * Each id is used three times in its flow: as the payload id, as the id given to
 * createNotificationPendingIntent, and as the notificationId passed to the manager.
 */
private const val NOTIFICATION_NEW_WEB_PROTECTION = 39
private const val NOTIFICATION_NEW_PASSWORD_MANAGER = 40
private const val NOTIFICATION_UPDATE_TO_DIP = 48

/**
 * Holds no mutable fields; the once-only state of every flow lives in settingsStoreManager, so it
 * persists across instances as far as that store does.
 */
class ProductNotifications(
    private val evrovioNotificationsManager: EvrovioNotificationsManager,
    private val defaultAppSettingsService: DefaultAppSettingsService,
    private val subscriptionsService: SubscriptionsService,
    private val appConfigService: AppConfigReader,
    private val settingsStoreManager: SettingsStore,
    private val inAppNotificationsManager: InAppNotificationEmitter,
    private val dataFlowManager: DataFlowManager,
    private val moshi: Moshi,
){

    /**
     * Only the notifications-enabled check runs here. The settings lookup is asynchronous, so
     * handleAppSettings and any posting happen inside the service's callback, after this method
     * has returned.
     */
    fun attemptNotifyForEngagement(context: Context) {
        if (!areNotificationsEnabled())
        {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyForEngagement - notifications disabled")
            return
        }
        DebugLogger.d(PLUGIN_TAG, "attemptNotifyForEngagement - get default app settings")
        defaultAppSettingsService.getDefaultAppSettings {settings: DefaultAppSettings? ->
            handleAppSettings(context, settings)
        }
    }

    private fun handleAppSettings(context: Context, settings: DefaultAppSettings?) {
        // A null settings object or a null card list ends the method without logging; an empty
        // list simply loops zero times.
        val engagementCards: List<EngagementCards> = settings?.engagementCards ?: return
        engagementCards.forEach {
            when(it.cardType) {
                EngagementCardType.SECURE_PASS_WHATS_NEW -> {
                    // moduleFilters may be null, in which case any() is skipped and result is
                    // null. For example, filters [(SECURE_PASS, NEW)] give true, while
                    // [(SECURE_PASS, other state)] give false.
                    val result = it.moduleFilters?.any { filter ->
                        filter.module == ModuleType.SECURE_PASS && filter.state == StateType.NEW
                    }

                    // Comparing with true treats null and false the same. If several matching
                    // cards are present, each one calls attemptNotifyNewPasswordManager; the
                    // already-notified check blocks repeats only once the flag has been written.
                    if (result == true)
                    {
                        attemptNotifyNewPasswordManager(context)
                    }
                }
                else -> {
                    //do nothing
                }
            }
        }
    }

    private fun areNotificationsEnabled(): Boolean {
        return evrovioNotificationsManager.areNotificationsEnabled()
    }

    /**
     * Compares the running API level with the given minimum. With Build.VERSION_CODES.O (26), a
     * device on API 25 gets false and API 26 or higher gets true.
     */
    private fun isSdkSupported(minSdk: Int): Boolean {
        return Build.VERSION.SDK_INT >= minSdk
    }

    private fun isAppIdPresent(appId: String, context: Context): Boolean {
        return appConfigService.isAllowedAppId(appId, context)
    }

    /**
     * Reads the partner id from config on every call and hands the actual matching of the module
     * id against the list to SubscriptionUtils.
     */
    private fun isSubscriptionActive(moduleCfId: String, subscriptionEntities: List<com.lantavia.evrovio.model.subscriptions.Subscription>, context: Context): Boolean {
        val partnerId = appConfigService.readPartnerId(context)
        return SubscriptionUtils.checkIsSubscriptionActive(moduleCfId, subscriptionEntities, partnerId)
    }

    /**
     * Does not check whether notifications are enabled itself; attemptNotifyForEngagement does
     * that before reaching here. The prerequisite checks run synchronously, and the subscription
     * check and any posting happen later in the listParsedSubscriptions callback.
     */
    @SuppressLint("MissingPermission")
    fun attemptNotifyNewPasswordManager(context: Context) {
        if (!checkPrerequisitesForNewPasswordManager(context))
        {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyNewPasswordManager - prerequisites check failed")
            return
        }
        subscriptionsService.listParsedSubscriptions { subscriptions ->
            handleSecurePassSubscriptions(context, subscriptions)
        }
    }

    private fun isUserLoggedIn(): Boolean {
        return LoginService.isLoggedIn()
    }

    private fun isModuleSupported(module: String, context: Context): Boolean {
        return appConfigService.isPartnerModule(module, context)
    }

    /**
     * Unlike the other two flows, this one has no subscription or login check and posts
     * synchronously after three guards: notifications enabled, resource flag, and not yet
     * triggered.
     */
    @SuppressLint("MissingPermission")
    fun attemptNotifyNewFentaRel(context: Context) {
        // check if push notfications are disabled
        if (!evrovioNotificationsManager.areNotificationsEnabled())
        {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyNewFentaRel - notifications disabled")
            return
        }

        // check if mechanism is disabled by app
        if (!isNewFentaRelEnabled(context))
        {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyNewFentaRel - new web protection notification disabled")
            return
        }

        // check if notification has already been triggered
        if (isNewFentaRelNotified())
        {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyNewFentaRel - notification already triggered")
            return
        }

        // notification payload
        val payload = NotificationPayload(NOTIFICATION_NEW_WEB_PROTECTION, System.currentTimeMillis().toString())

        // The payload is turned into a JSON string here, and that string is what travels with the
        // pending intent.
        val pendingIntent = createNotificationPendingIntent(
            context,
            NOTIFICATION_NEW_WEB_PROTECTION,
            moshi.adapter(NotificationPayload::class.java).toJson(payload)
        )

        val channelSettings = createNotificationChannelSettings(context, NotificationChannelType.HIGH_PRIORITY)

        // A missing channel ends the flow before anything is shown and before the triggered flag
        // is written, so a later call goes through all the checks again.
        if (channelSettings == null)
        {
            return
        }

        // get app name at runtime and inject it in notification string
        val appName = resolveAppNameByPackage(context, context.packageName)

        // The safe call leaves notification null if createNotification returns null. Visibility 1
        // is Notification.VISIBILITY_PUBLIC. Unlike the password manager and DIP builds, this one
        // does not set notificationAutoCancel.
        val notification = createNotification(
            context = context,
            notificationTitle = context.getString(R.string.newFentaRelTitle, appName),
            notificationMessage = context.getString(R.string.newFentaRelDescription),
            notificationIconResName = "notification_icon",
            notificationIconResDefType = "drawable",
            channelSettings = channelSettings,
            pendingIntent = pendingIntent,
            notificationPriority = 5
        )?.also { it.visibility = 1 } // Public
        DebugLogger.d(PLUGIN_TAG, "attemptNotifyNewFentaRel - notification triggered")
        // The result of createNotification, possibly null, is passed on as is. The triggered flag
        // is written right after this call, with no check on what the call did.
        evrovioNotificationsManager.attemptShowNotification(
            context = context,
            notification = notification,
            notificationId = NOTIFICATION_NEW_WEB_PROTECTION
        )

        // save new web protection notified state;
        settingsStoreManager.setNewFentaRelNotificationTriggered()
    }

    private fun isNewPasswordManagerNotified(): Boolean {
        return settingsStoreManager.isNewPasswordManagerNotificationTriggered()
    }

    /**
     * Read from a boolean resource, so the value comes from resource configuration rather than
     * from runtime settings.
     */
    private fun isNewFentaRelEnabled(context: Context): Boolean {
        return context.resources.getBoolean(R.bool.newFentaRelNotificationEnabled)
    }

    private fun isNewFentaRelNotified(): Boolean {
        return settingsStoreManager.isNewFentaRelNotificationTriggered()
    }

    /**
     * Checks run in this order: stored flag, appId, module support, SDK level, login. The first
     * failure logs and returns false, so the later checks are skipped.
     */
    private fun checkPrerequisitesForNewPasswordManager(context: Context): Boolean {
        // check if mechanism has already been triggered
        if (isNewPasswordManagerNotified())
        {
            DebugLogger.d(PLUGIN_TAG, "checkPrerequisitesForNewPasswordManagerNotification - notification already triggered")
            return false
        }

        // check if secure pass is main appId or present in additional appIds
        if (!isAppIdPresent("securepass", context))
        {
            DebugLogger.d(PLUGIN_TAG, "checkPrerequisitesForNewPasswordManagerNotification - securepass not main appId or present in additional appIds")
            return false
        }

        // check if module is supported
        if (!isModuleSupported("securepass", context))
        {
            DebugLogger.d(PLUGIN_TAG, "checkPrerequisitesForNewPasswordManagerNotification - module not supported by app")
            return false
        }

        // check if sdk is supported for feature
        if (!isSdkSupported(Build.VERSION_CODES.O))
        {
            // Below API 26 the password manager flow stops here, even when the app and module
            // checks passed.
            DebugLogger.d(PLUGIN_TAG, "checkPrerequisitesForNewPasswordManagerNotification - feature does not support current Android SDK")
            return false
        }

        // check if user is authenticated
        if (!isUserLoggedIn())
        {
            DebugLogger.d(PLUGIN_TAG, "checkPrerequisitesForNewPasswordManagerNotification - user is not authenticated")
            return false
        }

        return true
    }

    /**
     * Only the securepass subscription is considered. Any other outcome, including an empty list
     * if SubscriptionUtils reports it as inactive, just logs and leaves the flag unset, so a later
     * attempt checks again.
     */
    private fun handleSecurePassSubscriptions(
        context: Context,
        result: List<com.lantavia.evrovio.model.subscriptions.Subscription>
    ) {
        if (isSubscriptionActive("securepass", result, context))
        {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyNewPasswordManager - subscription is active")
            notifyNewPasswordManager(context)
        }
        else
        {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyNewPasswordManager - subscription is not active")
        }
    }

    /**
     * Same build sequence as the web protection flow, but with a fixed title with no app name and
     * notificationAutoCancel set to true.
     */
    private fun notifyNewPasswordManager(
        context: Context
    ) {
        // notification payload
        val payload =
            NotificationPayload(NOTIFICATION_NEW_PASSWORD_MANAGER, System.currentTimeMillis().toString())

        val pendingIntent = createNotificationPendingIntent(
            context,
            NOTIFICATION_NEW_PASSWORD_MANAGER,
            moshi.adapter(NotificationPayload::class.java).toJson(payload)
        )

        val channelSettings = createNotificationChannelSettings(context, NotificationChannelType.HIGH_PRIORITY)

        // As in the other flows, returning here leaves the triggered flag unset, so the
        // notification can still be attempted later.
        if (channelSettings == null)
        {
            return
        }

        val notification = createNotification(
            context = context,
            notificationTitle = context.getString(R.string.newPasswordManagerTitle),
            notificationMessage = context.getString(R.string.newPasswordManagerDescription),
            notificationIconResName = "notification_icon",
            notificationIconResDefType = "drawable",
            channelSettings = channelSettings,
            notificationAutoCancel = true,
            pendingIntent = pendingIntent,
            notificationPriority = 5
        )?.also { it.visibility = 1 } // Public

        DebugLogger.d(PLUGIN_TAG, "attemptNotifyNewPasswordManager - notification triggered")
        evrovioNotificationsManager.attemptShowNotification(
            context = context,
            notification = notification,
            notificationId = NOTIFICATION_NEW_PASSWORD_MANAGER
        )

        // save new password manager notified state;
        settingsStoreManager.setNewPasswordManagerNotificationTriggered()
    }

    /**
     * Unlike attemptNotifyNewPasswordManager, this entry point checks notifications-enabled itself
     * before the prerequisites and before the asynchronous subscription fetch.
     */
    @SuppressLint("MissingPermission")
    fun attemptNotifyUpdateToDip(context: Context) {
        // check if push notfications are disabled
        if (!areNotificationsEnabled())
        {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyUpdateToDIP - notifications disabled")
            return
        }

        if (!checkPrerequisitesForUpdateToDip(context))
        {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyUpdateToDIP - prerequisites check failed")
            return
        }

        subscriptionsService.listParsedSubscriptions { subscriptions ->
            handleDipSubscriptions(context, subscriptions)
        }

    }

    private fun isUpdateToDipNotified(): Boolean {
        return settingsStoreManager.isUpdateToDipNotificationTriggered()
    }

    /**
     * Both acc_privacy and dwm must be partner modules. Unlike the password manager prerequisites,
     * there is no appId or SDK-level check.
     */
    private fun checkPrerequisitesForUpdateToDip(context: Context): Boolean {
        // check if mechanism has already been triggered
        if (isUpdateToDipNotified())
        {
            DebugLogger.d(PLUGIN_TAG, "checkPrerequisitesForUpdateToDIPNotification - notification already triggered")
            return false
        }

        // check if Module App is supported
        if (!isModuleSupported("acc_privacy", context))
        {
            DebugLogger.d(PLUGIN_TAG, "checkPrerequisitesForUpdateToDIPNotification - module not supported by app")
            return false
        }
        if (!isModuleSupported("dwm", context))
        {
            DebugLogger.d(PLUGIN_TAG, "checkPrerequisitesForUpdateToDIPNotification - module not supported by app")
            return false
        }

        // check if user is authenticated
        if (!isUserLoggedIn())
        {
            DebugLogger.d(PLUGIN_TAG, "checkPrerequisitesForUpdateToDIPNotification - user is not authenticated")
            return false
        }

        return true
    }

    private fun handleDipSubscriptions(
        context: Context,
        result: List<Subscription>
    ) {
        // Both lookups run before they are combined, so the partner id is read twice. For example,
        // bms active and dataprivacy inactive gives false, logs "not active", and writes no flag,
        // so the next call evaluates both again.
        val isBmsActive = isSubscriptionActive("bms", result, context)
        val isDataPrivacyActive = isSubscriptionActive("dataprivacy", result, context)
        if (isBmsActive && isDataPrivacyActive)
        {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyUpdateToDIP - subscription is active")
            notifyUpdateToDip(context)
        }
        else
            {
            DebugLogger.d(PLUGIN_TAG, "attemptNotifyUpdateToDIP - subscription is not active")
        }
    }

    /**
     * Same build sequence as notifyNewPasswordManager, plus an in-app emission of the same payload
     * object before the system notification is requested.
     */
    private fun notifyUpdateToDip(
        context: Context
    ) {
        // notification payload
        val payload =
            NotificationPayload(NOTIFICATION_UPDATE_TO_DIP, System.currentTimeMillis().toString())

        val pendingIntent = createNotificationPendingIntent(
            context,
            NOTIFICATION_UPDATE_TO_DIP,
            moshi.adapter(NotificationPayload::class.java).toJson(payload)
        )

        val channelSettings = createNotificationChannelSettings(context, NotificationChannelType.HIGH_PRIORITY)

        if (channelSettings == null)
        {
            return
        }

        val notification = createNotification(
            context = context,
            notificationTitle = context.getString(R.string.updateToDipTitle),
            notificationMessage = context.getString(R.string.updateToDipDescription),
            notificationIconResName = "notification_icon",
            notificationIconResDefType = "drawable",
            channelSettings = channelSettings,
            notificationAutoCancel = true,
            pendingIntent = pendingIntent,
            notificationPriority = 5
        )?.also { it.visibility = 1 } // Public

        // Runs after the channel check has passed but regardless of whether createNotification
        // returned null. dataFlowManager.onEventReceived is handed over as the callback for the
        // emitter to use.
        inAppNotificationsManager.emitNotification(
            payload,
            dataFlowManager::onEventReceived
        )

        DebugLogger.d(PLUGIN_TAG, "attemptNotifyUpdateToDIP - notification triggered")
        // The triggered flag for this flow is written only after both the in-app emission and this
        // show request have been issued.
        evrovioNotificationsManager.attemptShowNotification(
            context = context,
            notification = notification,
            notificationId = NOTIFICATION_UPDATE_TO_DIP
        )

        // save update to DIP notified state;
        settingsStoreManager.setUpdateToDipNotificationTriggered()
    }
}
