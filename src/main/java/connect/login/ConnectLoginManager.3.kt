package connect.login

import analytics2.AnalyticsEvent
import android.accounts.Account
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bd.android.connect.devicemerge.DeviceMerger
import com.bd.android.connect.login.ConnectAccountReceiver
import com.bd.android.connect.push.PushReceiver
import com.bd.android.connect.subscriptions.SubscriptionManager
import com.bd.android.shared.BDUtils
import com.bd.android.shared.NotInitializedException
import com.bd.android.shared.cloudcom.KatastifFileUploader
import com.bd.android.shared.eventbus.Events
import com.bd.android.shared.extensions.Extensions
import com.bd.android.shared.extensions.isNotNullOrEmpty
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException
import com.google.android.gms.auth.UserRecoverableAuthException

import connect.login.ConnectLoginMelnoRex.CloudAnswer
import credentials.InvalidCredentialsListener
import credentials.InvalidCredentialsManager
import events.EventsManager
import braravia.BraraVia
import observers.ObserverRegistry
import payload.PayloadParser
import pelvivo.PelviVo
import app.cloud2.ConnectPreferences
import push.ConnectPushManager
import push.PushBroadcaster
import settings3.AppSettings
import com.bd.android.shared.CrashReporter
import app.cloud.service.JwtLoginManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class ConnectLoginManager @Throws(InterruptedException::class) private constructor(
    private val context: Context,
    private val appId: String,
    private val partnerId: String,
    private val senderId: String,
    private val useJwt: Boolean,
) {
    private val logTag = "ConnectLoginManager"
    private val accountReceiver = ConnectAccountReceiver()
    /**
     * SupervisorJob keeps one failed launch from cancelling the other requests running in this
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private lateinit var mConnectLoginSettings: ConnectLoginSettings
    /**
     * Forwards the shared module's invalid-credentials reason to EventBus, where
     * onInvalidCredentials clears the account.
     */
    private val invalidCredentialsListener = object : InvalidCredentialsListener {
        override fun onInvalidCredentials(reason: String) {
            BDUtils.logDebugDebug(logTag, "SharedKMP posted an InvalidCredentials event with reason: $reason")
            EventBus.getDefault().post(Events.InvalidCredentials(reason))
        }
    }

    @Throws(InterruptedException::class)
    private constructor(
        context: Context,
        appId: String,
        partnerId: String,
        senderId: String,
        crashReporter: CrashReporter,
        useJwt: Boolean,
    ) : this(context, appId, partnerId, senderId, useJwt)

    init {
        // Skipped once the test constructor has marked the manager as initialized
        if (!Companion.initialized) {
            val applicationContext = context.applicationContext
            ConnectLoginMelnoRex.init(applicationContext, partnerId, appId, senderId)
            ConnectLoginSettings.init(context)
            ConnectPreferences.init(context)
            DeviceMerger.init(context, appId)
            BraraVia.init(context, appId, partnerId)
            ConnectPushManager.init(context)
            // Registration must come before setupSession, because setupSession posts a Login event
            // that only reaches onLogin once this instance is subscribed.
            EventBus.getDefault().register(this)
            InvalidCredentialsManager.setListener(invalidCredentialsListener)
            mConnectLoginSettings = ConnectLoginSettings.getInstance()
            setupJwtIfNecessary()
            setupSession()
        }
    }

    interface ConnectLoginListener {
        fun onConnectLoginResponse(result: Int)
    }

    interface GoogleLoginListener {
        fun redirectUser(userToken: String, source: String)
        fun onGoogleLoginResponse(err: Int)
        fun handleUserAuthError(intent: Intent?)
        fun handlePlayServicesError(statusCode: Int)
    }

    interface LogoutListener {
        fun onConnectLogoutResponse(result: Int)
    }

    fun interface SwitchContextListener {
        fun onSwitchContextResponse(result: Int)
    }

    fun interface GroupsListener {
        fun onGetGroupsResponse(list: List<ContextGroup>?)
    }

    @Subscribe
    fun onLogin(event: Events.Login) {
        BDUtils.logDebugDebug(logTag, "ConnectLoginManager received Login event")
        // User info is refetched only when logged in and the mail or token is missing. The result
        // is not awaited.
        refreshSettingsIfNeeded()
        val filter = PushBroadcaster.createIntentFilter(partnerId, appId)
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(accountReceiver, filter)
        PelviVo.schedulePingAlarm(context)
        ConnectPushManager.registerPush(context)
    }

    @Subscribe
    fun onLogout(event: Events.Logout) {
        // Same cleanup as for invalid credentials. The account, preferences, receiver, ping alarm
        // and push registration are all cleared.
        ConnectHelper.clearAccount()
        ConnectPreferences.clearAll()
        LocalBroadcastManager.getInstance(context)
            .unregisterReceiver(accountReceiver)
        PelviVo.cancelPingAlarm(context)
        ConnectPushManager.unregisterPush(context)
    }

    @Subscribe
    fun onInvalidCredentials(event: Events.InvalidCredentials) {
        BDUtils.logDebugDebug(
            logTag,
            "ConnectLoginManager received Invalid Credentials event with reason: ${event.reason}",
        )
        ConnectHelper.clearAccount()
        ConnectPreferences.clearAll()
        LocalBroadcastManager.getInstance(context)
            .unregisterReceiver(accountReceiver)
        PelviVo.cancelPingAlarm(context)
        ConnectPushManager.unregisterPush(context)
    }

    @Throws(InterruptedException::class)
    constructor(context: Context) : this(context, "appId", "com.lantavia", "senderId", false) {
        // This body runs after the init block has already done the full setup for this instance,
        // so the flag only makes later constructions skip it.
        initialized = true
        instance = this
        // Assigned again here because mConnectLoginSettings is lateinit and init leaves it unset
        // whenever it skips its setup.
        mConnectLoginSettings = ConnectLoginSettings.getInstance()
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: ConnectLoginManager? = null

        private var initialized = false

        @JvmStatic
        fun requireInstance(): ConnectLoginManager =
            instance ?: throw NotInitializedException("ConnectLoginManager not initialized")

        @Throws(InterruptedException::class)
        fun init(
            context: Context,
            appId: String,
            partnerId: String,
            senderId: String,
            useJwt: Boolean,
        ) {
            // Only the first call builds the instance, and later calls with other ids are ignored.
            // The ping alarm and push registration below still run on every call while logged in.
            if (instance == null) {
                instance = ConnectLoginManager(context, appId, partnerId, senderId, useJwt)
            }
            if (ConnectHelper.isLoggedIn()) {
                PelviVo.schedulePingAlarm(context)
                ConnectPushManager.registerPush(context)
            }
        }

        @JvmStatic
        val isInitialized: Boolean
            get() = instance != null
    }

    suspend fun loginUser(announce: Boolean): CloudAnswer {
        // Device registration is sent before user info is requested, whether or not that request
        // succeeds.
        sendDeviceInfo()
        val answer = ConnectLoginMelnoRex.getUserInfo()
        if (ConnectLoginMelnoRex.isOkAnswer(answer)) {
            // The app id is stored only on success. setupSession compares it with the current
            // appId to decide whether to reconnect.
            ConnectPreferences.setAppId(appId)
            if (announce) {
                postLoginEvent()
            }
        }
        return answer
    }

    suspend fun logout(force: Boolean = false): CloudAnswer {
        val removeDeviceAnswer = removeDeviceSync()
        // Without force, a failed device removal stops the logout, and the app stays connected
        // with its removal error returned. With force, the logout continues regardless.
        if (ConnectLoginMelnoRex.isOkAnswer(removeDeviceAnswer) || force) {
            ConnectLoginMelnoRex.disconnectApp()
            // Connect v2 is turned off before the session is ended, even on a forced logout.
            ConnectLoginMelnoRex.setConnectV2(false)
            val answer =
                if (AppSettings.isJwtEnabled())
                    ConnectLoginMelnoRex.logoutJwt()
                else
                    ConnectLoginMelnoRex.logoutApp()
            // A forced logout never reports a logout failure. For example, with force=true and
            // logoutApp answering 500, the caller gets 200. Without force, the real answer is
            // returned.
            return if (ConnectLoginMelnoRex.isOkAnswer(answer) || !force) {
                CloudAnswer(answer.code, answer.error)
            } else {
                CloudAnswer(200)
            }
        }
        return CloudAnswer(removeDeviceAnswer.code, removeDeviceAnswer.error)
    }

    suspend fun logoutAsync(): CloudAnswer {
        // Management apps skip device removal and go straight to the logout call.
        return if (ConnectPreferences.isManagementApp()) {
            if (AppSettings.isJwtEnabled())
                ConnectLoginMelnoRex.logoutJwt()
            else
                ConnectLoginMelnoRex.logoutApp()
        } else {
            logout()
        }
    }

    fun performTokenLoginWithoutType(
        tempUserToken: String,
        redirectUrl: String?,
        pkceVerifier: String?,
        listener: ConnectLoginListener,
    ) {
        // Same as performTokenLogin with a null login type.
        performTokenLogin(tempUserToken, redirectUrl, pkceVerifier, null, listener)
    }

    fun loginWithBootstrapToken(bootstrapToken: String, listener: ConnectLoginListener) {
        scope.launch {
            val answer = connectAppSync(announce = true, bootstrapToken = bootstrapToken)
            withContext(Dispatchers.Main) {
                listener.onConnectLoginResponse(answer.code)
            }
        }
    }

    fun loginWithGoogleAccount(
        username: String,
        listener: GoogleLoginListener,
        isV2Login: Boolean,
    ) {
        // An empty username is rejected on the caller's thread with -4007, before any network
        // call.
        if (username.isEmpty()) {
            listener.onGoogleLoginResponse(-4007)
            return
        }

        val account = Account(username, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)

        scope.launch {
            val result = ConnectLoginMelnoRex.googleLogin(context, account, isV2Login)
            withContext(Dispatchers.Main) {
                handleGoogleLoginResult(account, result, listener)
            }
        }
    }

    fun performLogout(force: Boolean, listener: LogoutListener) {
        scope.launch {
            // Same split as logoutAsync. For management apps, force has no effect.
            if (!ConnectPreferences.isManagementApp()) {
                val answer = logout(force)
                withContext(Dispatchers.Main) {
                    listener.onConnectLogoutResponse(answer.code)
                }
            } else {
                val answer =
                    if (AppSettings.isJwtEnabled())
                        ConnectLoginMelnoRex.logoutJwt()
                    else
                        ConnectLoginMelnoRex.logoutApp()
                withContext(Dispatchers.Main) {
                    listener.onConnectLogoutResponse(answer.code)
                }
            }
        }
    }

    fun performTokenLogin(
        tempUserToken: String,
        redirectUrl: String?,
        pkceVerifier: String?,
        loginType: String?,
        listener: ConnectLoginListener,
    ) {
        scope.launch {
            val answer = tokenLoginSync(
                tempUserToken = tempUserToken,
                redirectUrl = redirectUrl,
                verifier = pkceVerifier,
                loginType = loginType,
            )
            withContext(Dispatchers.Main) {
                listener.onConnectLoginResponse(answer.code)
            }
        }
    }

    fun sendDeviceInfo() {
        val pp = PayloadParser(context)
        val payloadObj = createMgmtObject()
        pp.register(senderId, appId, payloadObj, null)
    }

    fun postLoginEvent() {
        EventBus.getDefault().post(Events.Login())
        BDUtils.logDebugDebug(logTag, "ConnectLoginManager posted a Login event")
    }

    fun postLogoutEvent(event: AnalyticsEvent) {
        EventBus.getDefault().post(Events.Logout())
        EventsManager.trackEvent(event)
        BDUtils.logDebugDebug(logTag, "ConnectLoginManager posted a Logout event")
    }

    fun setupJwtIfNecessary() {
        val braraVia = BraraVia
        val jwtNotSetReal = braraVia.isJwtDisabled && braraVia.isTaskNotScheduled

        BDUtils.logDebugInfo(logTag, "[setupJwtIfNecessary] jwtNotSetReal: $jwtNotSetReal --- useJwt: $useJwt")

        // Returns only when JWT is already configured or scheduled and useJwt is false. Otherwise
        // the periodic request is scheduled and one fetch starts right away.
        if (!jwtNotSetReal && !useJwt) {
            return
        }

        braraVia.scheduleSettingsRequest()
        CoroutineScope(Dispatchers.IO).launch {
            braraVia.requestSettings()
        }
    }

    fun setupSession() {
        if (ConnectHelper.isLoggedIn()) {
            val uploader = KatastifFileUploader
            uploader.setConnectSource(PdiProvider.getSpecificPdi(appId))
            EventBus.getDefault().post(Events.Login())
            if (SubscriptionManager.isDeviceMergeSupported()) {
                DeviceMerger.getInstance().checkMerge(false)
            }
            // A stored app id that differs from this app's, including one never stored, triggers a
            // background reconnect.
            if (ConnectPreferences.getAppId() != appId) {
                connectAppAsync()
            }
            PushReceiver.init(context)
        }
    }

    fun switchContext(contextId: String, listener: SwitchContextListener) {
        scope.launch {
            val answer = ConnectLoginMelnoRex.switchContext(contextId)
            withContext(Dispatchers.Main) {
                listener.onSwitchContextResponse(answer.code)
            }
        }
    }

    suspend fun tokenLoginSync(
        tempUserToken: String,
        redirectUrl: String?,
        verifier: String?,
        loginType: String?,
    ): CloudAnswer {
        val answer = if (!AppSettings.isJwtEnabled()) {
            ConnectLoginMelnoRex.tokenLogin(tempUserToken, redirectUrl, verifier, loginType)
        } else {
            val result = JwtLoginManager.loginWithAuthorizationCode(
                authCode = tempUserToken,
                issuer = partnerId,
                audience = appId,
                codeVerifier = verifier,
                redirectUri = redirectUrl,
            )
            // A JWT error is turned into a CloudAnswer so both login paths return the same shape
            // to isOkAnswer.
            result.error?.let {
                CloudAnswer(Extensions.getErrorCode(result), it.message)
            } ?: CloudAnswer(result.code, null)
        }

        if (!ConnectLoginMelnoRex.isOkAnswer(answer)) {
            return answer
        }

        // The token is only promoted after the cloud accepted the login, so a failed login leaves
        // the previous user token in place.
        mConnectLoginSettings.setUserToken(mConnectLoginSettings.getNewContextTempUserToken())

        // A management app with the "com.lantavia" partner goes through connectApp. Other
        // management partners skip it and only fetch user info.
        return if (ConnectPreferences.isManagementApp()) {
            if (partnerId == "com.lantavia") {
                connectAppSync(announce = true)
            } else {
                loginUser(true)
            }
        } else {
            connectAppSync(announce = true)
        }
    }

    fun trackSwitchContext(
        isSuccess: Boolean,
        error: String?,
        oldGroup: ContextGroup?,
        newGroup: ContextGroup?,
    ) {
        EventsManager.trackEvent(
            AnalyticsEvent(
                "m_account_authenticated",
                buildMap {
                    put("authentication_status", if (isSuccess) "success" else "fail")
                    put("authentication_type", "switch_context")
                    // The fail reason key is always present, possibly with a null value. Group
                    // fields are added only when present.
                    put("authentication_fail_reason", error)
                    oldGroup?.d()?.let { put("old_group_type", it) }
                    oldGroup?.e()?.let { put("old_role", it) }
                    oldGroup?.c()?.let { put("old_group_label", it) }
                    newGroup?.d()?.let { put("new_group_type", it) }
                    newGroup?.e()?.let { put("new_role", it) }
                    newGroup?.c()?.let { put("new_group_label", it) }
                },
            ),
        )
    }

    /**
     * Register and unregister send this same payload. With partnerId "com.lantavia", app_id is
     * "com.lantavia.connect_mgmt".
     */
    private fun createMgmtObject(): JSONObject = JSONObject().apply {
        putOpt("device_id", "mgmt")
        putOpt("app_id", "$partnerId.connect_mgmt")
    }

    fun removeDeviceSync(): CloudAnswer {
        val pp = PayloadParser(context)
        val payloadObj = createMgmtObject()
        pp.unregister(senderId, appId, payloadObj, null)
        // The returned answer reflects only the push unregistration.
        val push = ConnectPushManager.getInstance()
        val request = push.unregisterAllPushSync()
        return request
    }

    fun refreshSettingsIfNeeded() {
        val isLoggedIn = ConnectHelper.isLoggedIn()
        val existingEmail = mConnectLoginSettings.getUserMail()
        if (isLoggedIn && (TextUtils.isEmpty(existingEmail) || mConnectLoginSettings.getUserToken() == null)) {
            scope.launch { ConnectLoginMelnoRex.getUserInfo() }
        }
    }

    fun connectAppAsync(announce: Boolean = false, listener: ConnectLoginListener? = null) {
        scope.launch {
            val answer = connectAppSync(announce = announce)
            withContext(Dispatchers.Main) {
                listener?.onConnectLoginResponse(answer.code)
            }
        }
    }

    suspend fun connectAppSync(announce: Boolean = true, bootstrapToken: String? = null): CloudAnswer {
        val answer = ConnectLoginMelnoRex.connectApp(bootstrapToken)
        if (!ConnectLoginMelnoRex.isOkAnswer(answer)) {
            return answer
        }
        // Only non-management apps switch to Connect v2, and a failure there aborts before user
        // info is fetched.
        if (!ConnectPreferences.isManagementApp()) {
            val setV2Answer = ConnectLoginMelnoRex.setConnectV2(true)
            if (!ConnectLoginMelnoRex.isOkAnswer(setV2Answer)) {
                return setV2Answer
            }
        }
        return loginUser(announce)
    }

    fun getGroups(
        listener: GroupsListener,
        useCache: Boolean,
        includeContextSubscription: Boolean,
    ) {
        // Cached groups are delivered synchronously on the caller's thread. Fetched groups arrive
        // on the main thread.
        if(useCache) {
            listener.onGetGroupsResponse(ContextGroupRepository.getGroups())
            return
        }
        scope.launch {
            val groups = ContextGroupRepository.fetchGroups(includeContextSubscription)
            withContext(Dispatchers.Main) {
                listener.onGetGroupsResponse(groups)
            }
        }
    }

    fun getAppId(): String = appId

    fun getPartnerId(): String = partnerId

    fun getSettingsLong(): Long {
        return mConnectLoginSettings.getLastAccountInfoTimestamp()
    }

    fun getSettingsToken(): String? {
        return mConnectLoginSettings.getUserToken()
    }

    suspend fun checkLoginStatus(): CloudAnswer {
        return ConnectLoginMelnoRex.getUserInfo()
    }

    fun getUserInfoAsync(oldGroupType: String? = null) {
        scope.launch {
            // Old values are read before checkLoginStatus refreshes the stored settings, so
            // notifyProfileChanged can compare before and after.
            val oldMail = ConnectLoginSettings.getInstance().getUserMail()
            val oldUsername = ConnectLoginSettings.getInstance().getUserName()
            val oldImageUrl = ConnectLoginSettings.getInstance().getProfileImageURL()
            val oldGroups = ContextGroupRepository.getGroups()

            checkLoginStatus()

            // A stored mail is required here. If it is null, !! throws inside the coroutine and
            // nothing is dispatched.
            notifyProfileChanged(oldMail!!, oldUsername, oldImageUrl, oldGroupType, oldGroups)
        }
    }

    fun handleGoogleLoginResult(
        account: Account?,
        returnObj: Any?,
        googleLoginWrapper: GoogleLoginListener,
    ) {
        // The most specific types come first: GooglePlayServicesAvailabilityException extends
        // UserRecoverableAuthException, which extends GoogleAuthException, so reordering these
        // branches would route Play Services errors to the generic -4007 response.
        when (returnObj) {
            is GooglePlayServicesAvailabilityException ->
                googleLoginWrapper.handlePlayServicesError(returnObj.connectionStatusCode)
            is UserRecoverableAuthException ->
                googleLoginWrapper.handleUserAuthError(returnObj.intent)
            is GoogleAuthException ->
                googleLoginWrapper.onGoogleLoginResponse(-4007)
            is Int -> {
                // The listener gets the code first. On success the account name is stored as the
                // user mail, and any other code clears the account.
                googleLoginWrapper.onGoogleLoginResponse(returnObj)
                if (ConnectLoginMelnoRex.isSuccessCode(returnObj)) {
                    account?.let {
                        mConnectLoginSettings.setUserMail(it.name)
                    }
                } else {
                    ConnectHelper.clearAccount()
                }
            }
            is String ->
                googleLoginWrapper.redirectUser(returnObj, "google")
            else ->
                googleLoginWrapper.onGoogleLoginResponse(-4007)
        }
    }

    fun notifyProfileChanged(
        oldEmail: String,
        username: String?,
        profileImageUrl: String?,
        oldGroupType: String?,
        oldGroups: List<ContextGroup>,
    ) {
        var oldUserName = username
        var newProfileImageUrl = profileImageUrl
        // Null old values become "" to match the new values, which also default to "". An account
        // with no username before and after therefore counts as unchanged.
        if (username == null) {
            oldUserName = ""
        }
        if (profileImageUrl == null) {
            newProfileImageUrl = ""
        }
        val newEmail = ConnectLoginSettings.getInstance().getUserMail()
        val newUsername = ConnectLoginSettings.getInstance().getUserName() ?: ""
        val newImageUrl = ConnectLoginSettings.getInstance().getProfileImageURL() ?: ""
        val newStatus = ConnectLoginSettings.getInstance().getUserStatus()
        val newGroups = ContextGroupRepository.getGroups()
        println("oldUserName: $oldUserName")

        // Any non-empty oldGroupType forces a dispatch even when the profile and groups are
        // unchanged. The group lists are compared element by element.
        if (oldEmail == newEmail &&
            oldUserName.contentEquals(newUsername) &&
            newProfileImageUrl.contentEquals(newImageUrl) &&
            !oldGroupType.isNotNullOrEmpty() &&
            oldGroups == newGroups) {
             return
        }

        ObserverRegistry.dispatch(
            newUsername,
            newEmail,
            newImageUrl,
            newStatus,
            oldGroupType,
            newGroups,
        )
    }
}
