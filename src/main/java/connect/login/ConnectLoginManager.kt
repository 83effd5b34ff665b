/*
 * Manages one app-wide Connect session. A singleton built through init sets up the cloud helpers,
 * push and an EventBus subscription, then restores any existing session. Login entry points
 * (temporary token, bootstrap token, Google account) run on an IO coroutine scope, mostly end in
 * connectAppSync, and report an integer code to a listener on the main thread. A successful
 * announced login posts Events.Login, whose handler starts the receiver, ping alarm and push;
 * Events.Logout and Events.InvalidCredentials undo that and clear stored account data. When
 * AppSettings.isJwtEnabled is true, token login, logout and context switching go through
 * JwtLoginManager or token revocation instead of the non-JWT calls.
 */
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
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.delay

class ConnectLoginManager @Throws(InterruptedException::class) private constructor(
    private val context: Context,
    private val appId: String,
    private val partnerId: String,
    private val senderId: String,
    private val useJwt: Boolean,
) {
    /**
     * Tag passed to every BDUtils debug and info log call in this class.
     */
    private val logTag = "ConnectLoginManager"
    /**
     * Registered with LocalBroadcastManager in onLogin and unregistered in onLogout and
     * onInvalidCredentials, so it only receives broadcasts while a session is active.
     */
    private val accountReceiver = ConnectAccountReceiver()
    /**
     * Uses the IO dispatcher with a SupervisorJob, so a failed login, logout or switch coroutine
     * does not cancel the other coroutines launched on this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Must be assigned before setupSession runs, because the Login event posted there reaches
     * onLogin, which reads it through refreshSettingsIfNeeded; reading it unassigned would throw.
     */
    private lateinit var mConnectLoginSettings: ConnectLoginSettings
    /**
     * Bridges the shared credentials manager into EventBus. Because this instance is registered as
     * a subscriber, the posted event comes back to onInvalidCredentials below.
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
            // Only ConnectLoginMelnoRex receives the application context; the other helpers
            // receive the context exactly as it was passed in.
            val applicationContext = context.applicationContext
            ConnectLoginMelnoRex.init(applicationContext, partnerId, appId, senderId)
            ConnectLoginSettings.init(context)
            ConnectPreferences.init(context)
            DeviceMerger.init(context, appId)
            BraraVia.init(context, appId, partnerId)
            ConnectPushManager.init(context)
            // The registration has to happen before setupSession below, or the Login event posted
            // during session restore would reach no handler in this class.
            EventBus.getDefault().register(this)
            InvalidCredentialsManager.instance.setListener(invalidCredentialsListener)
            mConnectLoginSettings = ConnectLoginSettings.getInstance()
            setupJwtIfNecessary()
            // Runs last: it may post Events.Login, which EventBus in its default posting mode
            // delivers synchronously to onLogin on this thread, so the registration and settings
            // above must already be in place.
            setupSession()
        }
    }

    /**
     * Receives the raw CloudAnswer code of a login attempt; the coroutine-based callers in this
     * class deliver it on the main thread.
     */
    interface ConnectLoginListener {
        fun onConnectLoginResponse(result: Int)
    }

    /**
     * handleGoogleLoginResult picks the callback: a String result goes to redirectUser, an Int, a
     * plain GoogleAuthException or an unrecognised value goes to onGoogleLoginResponse, and the
     * two recoverable Play Services exceptions go to the handle methods.
     */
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

    /**
     * Runs on every Events.Login, including the one setupSession posts at startup. It starts the
     * logged-in work in this order: a settings refresh if needed, the account receiver, the ping
     * alarm, then push registration.
     */
    @Subscribe
    fun onLogin(event: Events.Login) {
        BDUtils.logDebugDebug(logTag, "ConnectLoginManager received Login event")
        refreshSettingsIfNeeded()
        val filter = PushBroadcaster.createIntentFilter(partnerId, appId)
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(accountReceiver, filter)
        PelviVo.schedulePingAlarm(context)
        ConnectPushManager.registerPush(context)
    }

    /**
     * Wipes stored account data, then tears down what onLogin set up. LocalBroadcastManager
     * ignores unregistering a receiver it does not hold, so a Logout without a prior Login does
     * not throw.
     */
    @Subscribe
    fun onLogout(event: Events.Logout) {
        ConnectHelper.clearAccount()
        ConnectPreferences.clearAll()
        LocalBroadcastManager.getInstance(context)
            .unregisterReceiver(accountReceiver)
        PelviVo.cancelPingAlarm(context)
        ConnectPushManager.unregisterPush(context)
    }

    /**
     * Performs the same local teardown as onLogout but makes no cloud logout call. It is triggered
     * through invalidCredentialsListener rather than by the user.
     */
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

    /**
     * Uses fixed ids, the partner id written here and useJwt false, and publishes itself as the
     * singleton that requireInstance returns.
     */
    @Throws(InterruptedException::class)
    constructor(context: Context) : this(context, "appId", "com.lantavia", "senderId", false) {
        initialized = true
        instance = this
        // Assigned again here because the init block skips its own assignment once initialized is
        // already true from an earlier instance.
        mConnectLoginSettings = ConnectLoginSettings.getInstance()
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: ConnectLoginManager? = null

        /**
         * Set only by the constructor above. While it is true, the init block of any later
         * instance skips all helper setup.
         */
        private var initialized = false

        /**
         * Throws NotInitializedException until init or the constructor taking only a Context has
         * stored an instance.
         */
        @JvmStatic
        fun requireInstance(): ConnectLoginManager =
            instance ?: throw NotInitializedException("ConnectLoginManager not initialized")

        /**
         * Only the first call builds the manager, and the ids passed to later calls are ignored.
         * The logged-in check below runs on every call, so each call re-schedules the ping alarm
         * and re-registers push while a session exists.
         */
        @Throws(InterruptedException::class)
        fun init(
            context: Context,
            appId: String,
            partnerId: String,
            senderId: String,
            useJwt: Boolean,
        ) {
            if (instance == null) {
                instance = ConnectLoginManager(context, appId, partnerId, senderId, useJwt)
            }
            if (ConnectHelper.isLoggedIn()) {
                PelviVo.schedulePingAlarm(context)
                ConnectPushManager.registerPush(context)
            }
        }

        @JvmStatic
        fun isInitialized(): Boolean = instance != null
    }

    /**
     * Registers device info before fetching user info. Only an OK answer stores the appId, which
     * setupSession later compares to decide whether to reconnect. With announce false no Login
     * event is posted, so onLogin's side effects do not run.
     */
    suspend fun loginUser(announce: Boolean): CloudAnswer {
        sendDeviceInfo()
        val answer = ConnectLoginMelnoRex.getUserInfo()
        if (ConnectLoginMelnoRex.isOkAnswer(answer)) {
            ConnectPreferences.setAppId(appId)
            if (announce) {
                postLoginEvent()
            }
        }
        return answer
    }

    /**
     * Device removal comes first and gates the rest unless force is set. Worked cases: removal
     * fails and force is false, so the removal answer is returned. Force is true and both calls
     * fail, so CloudAnswer(200) is returned. A forced logout therefore always reports an OK
     * answer.
     */
    suspend fun logout(force: Boolean = false): CloudAnswer {
        val removeDeviceAnswer = removeDeviceSync()
        if (ConnectLoginMelnoRex.isOkAnswer(removeDeviceAnswer) || force) {
            // The answers of these two cloud calls are not checked; only the revoke or logout
            // answer below decides the result.
            ConnectLoginMelnoRex.removeDeviceFromSubscriptions()
            ConnectLoginMelnoRex.reportAppState(false)
            val answer =
                if (AppSettings.isJwtEnabled)
                    ConnectLoginMelnoRex.revokeTokens()
                else
                    ConnectLoginMelnoRex.logout()
            return if (ConnectLoginMelnoRex.isOkAnswer(answer) || !force) {
                CloudAnswer(answer.code, answer.error)
            } else {
                CloudAnswer(200)
            }
        }
        return CloudAnswer(removeDeviceAnswer.code, removeDeviceAnswer.error)
    }

    /**
     * Management apps skip device removal and subscription cleanup and only revoke tokens or log
     * out. Other apps take the full logout without force.
     */
    suspend fun logoutAsync(): CloudAnswer {
        return if (ConnectPreferences.isManagementApp()) {
            if (AppSettings.isJwtEnabled)
                ConnectLoginMelnoRex.revokeTokens()
            else
                ConnectLoginMelnoRex.logout()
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
        performTokenLogin(tempUserToken, redirectUrl, pkceVerifier, null, listener)
    }

    fun loginWithBootstrapToken(bootstrapToken: String, listener: ConnectLoginListener) {
        scope.launch {
            performAutoLogin(bootstrapToken, listener)
        }
    }

    fun loginWithGoogleAccount(
        username: String,
        listener: GoogleLoginListener,
        isV2Login: Boolean,
    ) {
        // An empty username is answered synchronously on the caller's thread with -4007, before
        // any coroutine is launched.
        if (username.isEmpty()) {
            listener.onGoogleLoginResponse(-4007)
            return
        }

        val account = Account(username, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)

        scope.launch {
            performGoogleLogin(account, isV2Login, listener)
        }
    }

    /**
     * Non-management apps take the full logout and then the tracked Logout event on the main
     * thread. Management apps only revoke or log out and answer without posting Logout, so
     * onLogout's local cleanup does not run for them.
     */
    fun performLogout(force: Boolean, listener: LogoutListener) {
        scope.launch {
            if (!ConnectPreferences.isManagementApp()) {
                val answer = logout(force)
                withContext(Dispatchers.Main) {
                    // Posts the Logout event (which clears the account) and tracks it, then answers.
                    performLogoutTracking(answer, listener)
                }
            } else {
                val answer =
                    if (AppSettings.isJwtEnabled)
                        ConnectLoginMelnoRex.revokeTokens()
                    else
                        ConnectLoginMelnoRex.logout()
                withContext(Dispatchers.Main) {
                    listener.onConnectLogoutResponse(answer.code)
                }
            }
        }
    }

    /**
     * Only the listener call moves to the main thread. Unlike performTokenLoginResponse, this path
     * neither tracks analytics nor clears the account on failure.
     */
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

    /**
     * This is the registration counterpart of removeDeviceSync, and it runs at the start of every
     * loginUser.
     */
    fun sendDeviceInfo() {
        val pp = PayloadParser(context)
        val payloadObj = createMgmtObject()
        pp.register(senderId, appId, payloadObj, null)
    }

    /**
     * EventBus delivers synchronously to default-mode subscribers, so onLogin's registrations have
     * finished before the log line runs.
     */
    fun postLoginEvent() {
        EventBus.getDefault().post(Events.Login())
        BDUtils.logDebugDebug(logTag, "ConnectLoginManager posted a Login event")
    }

    /**
     * Logout is posted before tracking, so onLogout has already cleared the account when the
     * analytics event is recorded.
     */
    fun postLogoutEvent(event: AnalyticsEvent) {
        EventBus.getDefault().post(Events.Logout())
        EventsManager.trackEvent(event)
        BDUtils.logDebugDebug(logTag, "ConnectLoginManager posted a Logout event")
    }

    fun setupJwtIfNecessary() {
        val braraVia = BraraVia
        // This is true only when BraraVia reports JWT disabled and no task scheduled.
        val jwtNotSetReal = braraVia.isJwtDisabled() && braraVia.isTaskNotScheduled()

        BDUtils.logDebugInfo(logTag, "[setupJwtIfNecessary] jwtNotSetReal: $jwtNotSetReal --- useJwt: $useJwt")

        // Returns early only when JWT setup already exists and useJwt is false. Example: JWT is
        // already enabled and useJwt is false, so nothing happens. With useJwt true, the request
        // is always scheduled and sent.
        if (!jwtNotSetReal && !useJwt) {
            return
        }

        braraVia.scheduleSettingsRequest()
        // Launched on a new CoroutineScope, not on the manager's scope, so it is not under the
        // manager's SupervisorJob.
        CoroutineScope(Dispatchers.IO).launch {
            braraVia.sendBraraViaRequest()
        }
    }

    fun setupSession() {
        // Restores a session at startup; without a logged-in account the method does nothing.
        if (ConnectHelper.isLoggedIn()) {
            val uploader = KatastifFileUploader
            uploader.setConnectSource(PdiBuilder.getPdi(appId))
            // Posting Login here runs onLogin synchronously, which re-registers the receiver, ping
            // alarm and push for the restored session.
            EventBus.getDefault().post(Events.Login())
            if (SubscriptionManager.isDeviceMergeSupported()) {
                DeviceMerger.getInstance().check(false)
            }
            // A stored appId that differs from this manager's appId triggers a background
            // connectApp that does not announce a login.
            if (ConnectPreferences.getAppId() != appId) {
                connectAppAsync()
            }
            PushReceiver.detectFcmChanges(context)
        }
    }

    fun switchContext(contextId: String, listener: SwitchContextListener) {
        scope.launch {
            switchContextInternal(contextId, listener)
        }
    }

    suspend fun tokenLoginSync(
        tempUserToken: String,
        redirectUrl: String?,
        verifier: String?,
        loginType: String?,
    ): CloudAnswer {
        // Exchanges the temporary code through ConnectLoginMelnoRex when JWT is off, or through
        // JwtLoginManager when it is on.
        val answer = if (!AppSettings.isJwtEnabled) {
            ConnectLoginMelnoRex.getPermanentToken(tempUserToken, redirectUrl, verifier, loginType)
        } else {
            val result = JwtLoginManager.loginWithAuthorizationCode(
                authorizationCode = tempUserToken,
                partnerId = partnerId,
                appId = appId,
                verifier = verifier,
                redirectUrl = redirectUrl,
            )
            // A JWT error becomes a CloudAnswer whose code comes from the getErrorCode extension
            // and whose message is the error's message. Without an error, the result's own code is
            // used.
            result.error?.let {
                CloudAnswer(with(Extensions) { result.getErrorCode() }, it.message)
            } ?: CloudAnswer(result.code, null)
        }

        if (!ConnectLoginMelnoRex.isOkAnswer(answer)) {
            return answer
        }

        // This runs only after an OK answer: the new-context temporary user token held in settings
        // becomes the active user token before the app is connected.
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
        // Uses the same m_account_authenticated event as login, logout and autologin tracking;
        // authentication_type tells them apart.
        EventsManager.trackEvent(
            AnalyticsEvent(
                "m_account_authenticated",
                buildMap {
                    put("authentication_status", if (isSuccess) "success" else "fail")
                    put("authentication_type", "switch_context")
                    // The fail reason and the group fields are added only when present (event
                    // fields cannot be null).
                    error?.let { put("authentication_fail_reason", it) }
                    oldGroup?.groupType?.let { put("old_group_type", it) }
                    oldGroup?.role?.let { put("old_role", it) }
                    oldGroup?.groupLabel?.let { put("old_group_label", it) }
                    newGroup?.groupType?.let { put("new_group_type", it) }
                    newGroup?.role?.let { put("new_role", it) }
                    newGroup?.groupLabel?.let { put("new_group_label", it) }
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

    /**
     * Only the push unregistration answer is returned, and the payload unregister call is not
     * checked. The gate in logout therefore depends on push unregistration alone.
     */
    fun removeDeviceSync(): CloudAnswer {
        val pp = PayloadParser(context)
        val payloadObj = createMgmtObject()
        pp.unregister(senderId, appId, payloadObj, null)
        val push = ConnectPushManager.getInstance()
        val request = push.unregisterAllPushSync()
        return request
    }

    fun refreshSettingsIfNeeded() {
        val isLoggedIn = ConnectHelper.isLoggedIn()
        val existingEmail = mConnectLoginSettings.getUserMail()
        // Fetches user info in the background only for a logged-in account whose stored mail is
        // null or empty, or whose user token is null.
        if (isLoggedIn && (TextUtils.isEmpty(existingEmail) || mConnectLoginSettings.getUserToken() == null)) {
            scope.launch { ConnectLoginMelnoRex.getUserInfo() }
        }
    }

    /**
     * With a null listener the answer is dropped. The default announce of false means no Login
     * event is posted.
     */
    fun connectAppAsync(announce: Boolean = false, listener: ConnectLoginListener? = null) {
        scope.launch {
            val answer = connectAppSync(announce = announce)
            withContext(Dispatchers.Main) {
                listener?.onConnectLoginResponse(answer.code)
            }
        }
    }

    /**
     * Runs three steps and stops at the first non-OK answer: connectApp with the optional
     * bootstrap token, reportAppState(true) for non-management apps only, then loginUser. Example:
     * for a management app whose connectApp succeeds, the flow goes straight to loginUser.
     */
    suspend fun connectAppSync(announce: Boolean = true, bootstrapToken: String? = null): CloudAnswer {
        val answer = ConnectLoginMelnoRex.connectApp(bootstrapToken)
        if (!ConnectLoginMelnoRex.isOkAnswer(answer)) {
            return answer
        }
        if (!ConnectPreferences.isManagementApp()) {
            val setV2Answer = ConnectLoginMelnoRex.reportAppState(true)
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
        // With useCache the cached groups are delivered synchronously on the caller's thread.
        // Otherwise they are fetched on the IO scope and delivered on the main thread.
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
            // Takes a snapshot of mail, name, image URL and groups before the server call, so
            // notifyProfileChanged can compare it with what settings hold afterwards.
            val oldMail = ConnectLoginSettings.getInstance().getUserMail()
            val oldUsername = ConnectLoginSettings.getInstance().getUserName()
            val oldImageUrl = ConnectLoginSettings.getInstance().getProfileImageUrl()
            val oldGroups = ContextGroupRepository.getGroups()

            // Its answer is ignored, so even a failed call goes on to the comparison.
            checkLoginStatus()

            // A stored mail is required here. If it is null, the coroutine returns and
            // nothing is dispatched.
            notifyProfileChanged(oldMail ?: return@launch, oldUsername, oldImageUrl, oldGroupType, oldGroups)
        }
    }

    fun handleGoogleLoginResult(
        account: Account?,
        returnObj: Any?,
        googleLoginWrapper: GoogleLoginListener,
    ) {
        // Branch order matters: GooglePlayServicesAvailabilityException extends
        // UserRecoverableAuthException, which extends GoogleAuthException, so the specific
        // exceptions must match before the general one.
        when (returnObj) {
            is GooglePlayServicesAvailabilityException ->
                googleLoginWrapper.handlePlayServicesError(returnObj.connectionStatusCode)
            is UserRecoverableAuthException ->
                googleLoginWrapper.handleUserAuthError(returnObj.intent)
            is GoogleAuthException ->
                googleLoginWrapper.onGoogleLoginResponse(-4007)
            is Int -> {
                // The listener hears the code before settings change. On success the account name
                // is stored as user mail; on failure the account is cleared.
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
        // A null old name or image URL counts as an empty string, matching the new values'
        // defaults, so null and empty compare as unchanged.
        if (username == null) {
            oldUserName = ""
        }
        if (profileImageUrl == null) {
            newProfileImageUrl = ""
        }
        val newEmail = ConnectLoginSettings.getInstance().getUserMail()
        val newUsername = ConnectLoginSettings.getInstance().getUserName() ?: ""
        val newImageUrl = ConnectLoginSettings.getInstance().getProfileImageUrl() ?: ""
        val newStatus = ConnectLoginSettings.getInstance().getUserStatus()
        val newGroups = ContextGroupRepository.getGroups()
        println("oldUserName: $oldUserName")

        // Dispatch is skipped only when mail, name, image URL and groups are all unchanged and
        // oldGroupType is null or empty. Example: an unchanged profile with a non-empty
        // oldGroupType still notifies the observers.
        if (oldEmail == newEmail &&
            oldUserName.contentEquals(newUsername) &&
            newProfileImageUrl.contentEquals(newImageUrl) &&
            !oldGroupType.isNotNullOrEmpty() &&
            oldGroups == newGroups) {
             return
        }

        // Observers receive the new values plus the old group type; the old mail, name and image
        // URL are not passed on.
        ObserverRegistry.dispatch(
            newUsername,
            newEmail,
            newImageUrl,
            newStatus,
            oldGroupType,
            newGroups,
        )
    }

    suspend fun checkBugFixUserMail() = withContext(Dispatchers.IO) { ConnectLoginMelnoRex.getUserInfo() }

    fun connectAppAsyncResponse(listener: ConnectLoginListener?, result: CloudAnswer) {
        listener?.onConnectLoginResponse(result.code)
    }

    /**
     * Refreshes user info with the subscription flag and ignores the answer. The listener then
     * gets the cached groups on the main thread, even if the refresh failed.
     */
    suspend fun getGroups(includeContextSubscription: Boolean, listener: GroupsListener) = ConnectLoginMelnoRex.getUserInfo(includeContextSubscription).let {
        withContext(Dispatchers.Main) { listener.onGetGroupsResponse(ContextGroupRepository.getGroups()) }
    }

    fun performLogoutTracking(result: CloudAnswer, listener: LogoutListener) {
        // filterValues drops a null fail reason, so a result without an error yields only type and
        // status. The cast narrows the map to non-null values.
        val eventProperties =
            mapOf("authentication_type" to "logout", "authentication_status" to if (ConnectLoginMelnoRex.isOkAnswer(result)) "success" else "fail", "authentication_fail_reason" to result.error).filterValues { it != null } as Map<String, Any>
        val analyticsEvent = AnalyticsEvent("m_account_authenticated", eventProperties)
        // Runs before the listener call, so the account is already cleared when the caller hears
        // the code.
        postLogoutEvent(analyticsEvent)
        listener.onConnectLogoutResponse(result.code)
    }

    fun performLogoutResponse(listener: LogoutListener, result: CloudAnswer) {
        listener.onConnectLogoutResponse(result.code)
    }

    suspend fun performAutoLogin(bootstrapToken: String, listener: ConnectLoginListener) {
        // Without JWT login the helper performs the bootstrap token login itself
        var result = if (!AppSettings.isJwtEnabled) {
            ConnectLoginMelnoRex.bootstrap(bootstrapToken)
        } else {
            JwtLoginManager.loginWithBootstrapToken(bootstrapToken = bootstrapToken, appId = appId).run {
                val loginError = error
                // A null JWT error yields statusCode; otherwise the code comes from getErrorCode
                // and the message from the error.
                if (loginError == null) CloudAnswer(statusCode, null) else CloudAnswer(with(Extensions) { this@run.getErrorCode() }, loginError.message)
            }
        }
        // Whichever path was taken, an OK answer is followed by connectAppSync with announce true
        // and the same bootstrap token. The listener then gets the final code.
        if (ConnectLoginMelnoRex.isOkAnswer(result)) result = connectAppSync(true, bootstrapToken)
        withContext(Dispatchers.Main) {
            listener.onConnectLoginResponse(result.code)
            // The fail reason is set only for a non-OK result and is filtered out otherwise.
            val eventProperties = mapOf("authentication_type" to "autologin", "authentication_status" to if (ConnectLoginMelnoRex.isOkAnswer(result)) "success" else "fail", "authentication_fail_reason" to if (ConnectLoginMelnoRex.isOkAnswer(result)) null else result.error).filterValues { it != null } as Map<String, Any>
            EventsManager.trackEvent(AnalyticsEvent("m_account_authenticated", eventProperties))
        }
    }

    /**
     * The value handed on is of mixed type: the second element when the token code fails, the
     * first element when the token is not a non-empty String, the token login answer code for non-V2,
     * or the raw token for V2.
     */
    suspend fun performGoogleLogin(googleAccount: Account, isV2Login: Boolean, listener: GoogleLoginListener) =
        ConnectLoginMelnoRex.getGoogleToken(googleAccount, isV2Login).let { if (!ConnectLoginMelnoRex.isSuccessCode(it.first)) it.second else if (it.second !is String || !(it.second as String).isNotNullOrEmpty()) it.first else if (!isV2Login) tokenLoginSync(it.second as String, null, null, null).code else it.second }.let { obj ->
            withContext(Dispatchers.Main) { handleGoogleLoginResult(googleAccount, obj, listener) }
        }

    /**
     * Answers the listener first. It then posts Login on success or clears the account on failure,
     * and finally tracks a login event.
     */
    fun performTokenLoginResponse(listener: ConnectLoginListener, result: CloudAnswer) {
        listener.onConnectLoginResponse(result.code)
        if (ConnectLoginMelnoRex.isOkAnswer(result)) postLoginEvent() else ConnectHelper.clearAccount()
        val eventProperties = mapOf("authentication_type" to "login", "authentication_status" to if (ConnectLoginMelnoRex.isOkAnswer(result)) "success" else "fail", "authentication_fail_reason" to if (ConnectLoginMelnoRex.isOkAnswer(result)) null else result.error).filterValues { it != null } as Map<String, Any>
        EventsManager.trackEvent(AnalyticsEvent("m_account_authenticated", eventProperties))
    }

    private suspend fun delayedBraraViaRequest(braraVia: BraraVia) {
        if (ConnectHelper.isLoggedIn()) { delay(5000)}
        braraVia.sendBraraViaRequest(useJwt)
    }

    /**
     * Obtains new-context credentials, logs out of the current context, clears the account,
     * installs the new credentials, reconnects without announcing, then resets licences. The
     * listener is answered on the main thread on every path.
     */
    private  suspend fun switchContextInternal(contextId: String, listener: SwitchContextListener) {
        val jwtEnabled = AppSettings.isJwtEnabled

        if (contextId.isEmpty()) {
            // An empty contextId is rejected before any network call; the reported code depends
            // only on whether JWT is on.
            val error = if (jwtEnabled) 679029 else 1021
            withContext(Dispatchers.Main) {  listener.onSwitchContextResponse(error) }
            return
        }

        val newTokenResult: CloudAnswer
        var newTokens: JSONObject? = null

        if (!jwtEnabled) {
            newTokenResult = ConnectLoginMelnoRex.switchContext(contextId)
        } else {
            val jwtAnswerStr = JwtLoginManager.getNewTokenForSwitchContextJWT(contextId, appId)
            if (ConnectLoginMelnoRex.isOkResult(jwtAnswerStr)) {
                newTokenResult = CloudAnswer(HttpsURLConnection.HTTP_OK)
                // The body is parsed here, but the tokens are applied only after logout succeeds.
                newTokens = JSONObject(jwtAnswerStr.body!!)
            } else {
                newTokenResult = CloudAnswer(jwtAnswerStr.error!!.code, jwtAnswerStr.error!!.message)
            }
        }

        // Looked up before logout and reconnection, so the tracked pair describes the state at the
        // start of the switch.
        val currentGroup = ContextGroupRepository.findActiveGroup()
        val newGroup = ContextGroupRepository.findGroupByContextId(contextId)

        if (ConnectLoginMelnoRex.isOkAnswer(newTokenResult)) {
            // For management apps this only revokes tokens or logs out; other apps go through the
            // full logout, including device removal.
            val logoutResult = logoutAsync()
            if (ConnectLoginMelnoRex.isOkAnswer(logoutResult)) {
                ConnectHelper.clearAccount()
                if (!jwtEnabled) {
                    mConnectLoginSettings.userToken = mConnectLoginSettings.newContextTempUserToken
                } else {
                    // getString throws JSONException if any of the three keys is missing from the
                    // parsed body.
                    newTokens?.let { answer ->
                        AppSettings.accessToken = answer.getString("access_token")
                        AppSettings.refreshToken = answer.getString("refresh_token")
                        AppSettings.refreshEndpoint = answer.getString("refresh_endpoint")
                    }
                }
                // Connects the app again with the new credentials, without announcing a login.
                val loginResult = connectAppSync(announce = false)
                if (!ConnectLoginMelnoRex.isOkAnswer(loginResult)) {
                    withContext(Dispatchers.Main) {
                        listener.onSwitchContextResponse(loginResult.code)
                        trackSwitchContext(false, newTokenResult.error, currentGroup, newGroup)
                    }
                    return
                } else {
                    // Licences are reset only when SubscriptionManager is initialized, so apps
                    // that do not use it still complete the switch.
                    if (SubscriptionManager.isInitialized()) {
                        SubscriptionManager.getInstance().resetAllLicenses()
                    }
                    trackSwitchContext(true, null, currentGroup, newGroup)
                }
            } else {
                trackSwitchContext(false, newTokenResult.error, currentGroup, newGroup)
            }
            // Reached after a successful reconnect or a failed logout; in both cases the listener
            // gets the logout answer's code.
            withContext(Dispatchers.Main) { listener.onSwitchContextResponse(logoutResult.code) }
        } else {
            withContext(Dispatchers.Main) {
                listener.onSwitchContextResponse(newTokenResult.code)
                trackSwitchContext(false, newTokenResult.error, currentGroup, newGroup)
            }
        }
    }
}
