/*
 * Builds a settings request from device, app and login data, sends it on an IO coroutine, and
 * reads a use_jwt flag from the reply to decide whether to log in with the stored user token. init
 * must run before any other call, because the lateinit fields back parameter building, scheduling
 * and getAppId. The periodic task runs daily with a one-minute flex and is scheduled only when
 * absent. markJwtEnabled sets the shared flag and cancels that task, so a successful outcome ends
 * the periodic requests.
 */
package braravia

import android.annotation.SuppressLint
import android.content.Context
import app.cloud.service.JwtLoginManager
import app.cloud.service.SharedMelnoRex
import com.bd.android.shared.BDUtils
import com.bd.android.shared.scheduler.BDTaskScheduler
import connect.login.ConnectHelper
import connect.login.ConnectLoginSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import settings3.AppSettings
import api.ApiResponse
import json.JsonPayload
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONException

@SuppressLint("StaticFieldLeak")
object BraraVia {
    private lateinit var appContext: Context
    private lateinit var appId: String
    private lateinit var partnerId: String

    // Builds the parameters of the "get_settings" request
    private fun buildParams(): JsonPayload {
        val deviceId = BDUtils.getDeviceIDmd5(appContext, false).uppercase(Locale.ENGLISH)
        val realAppVersionName = BDUtils.getRunningAppVersionName(appContext)
        val loggedIn = ConnectHelper.isLoggedIn()
        val isStaging = AppSettings.isDebugMode
        val email = ConnectHelper.getUserMail()
        val userDomain = email.split("@").lastOrNull()

        return JsonPayload().apply {
            put("app_id", "com.lantavia.platformmobile")
            put("app_version", "5.0")
            put("anon_id", deviceId)
            put("real_app_id", appId)
            put("real_app_version", realAppVersionName!!)
            put("logged_in", loggedIn.toString())
            put("is_staging", isStaging.toString())
            put("partner_id", partnerId)
            put("os_type", "android")

            userDomain?.let { put("user_domain", it) }
        }
    }

    private fun parseUseJwt(response: ApiResponse): Boolean {
        return try {
            // The caller checks that body is non-null first; only JSONException is caught, so
            // other exceptions propagate.
            val json = JsonPayload(response.body!!)
            val settings = json.getObject("settings")
            val useJwt = settings?.getBoolean("use_jwt")

            // Comparing with true maps a missing settings object or a null flag to false.
            useJwt == true
        } catch (e: JSONException) {
            BDUtils.logDebugError("BraraVia", "Jwt Settings exception: ${e.message} with cause: ${e.cause} and response: $response")
            false
        }
    }

    fun getAppId(): String {
        return appId
    }

    fun init(context: Context, appId: String, partnerId: String) {
        appContext = context
        this.appId = appId
        this.partnerId = partnerId
    }

    fun isConfigured(): Boolean {
        // partnerId is not checked, so this can return true when only appContext and appId are
        // set.
        return ::appContext.isInitialized && ::appId.isInitialized
    }

    fun isJwtDisabled() = !isJwtEnabled()

    fun isJwtEnabled(): Boolean {
        return AppSettings.isJwtEnabled
    }

    fun isTaskNotScheduled() = !isTaskScheduled()

    fun isTaskScheduled(): Boolean {
        // Accessing appContext before init throws UninitializedPropertyAccessException.
        return BDTaskScheduler.getInstance(appContext).hasScheduledTask(TASK_NAME)
    }

    fun markJwtEnabled(alreadyLoggedIn: Boolean) {
        SharedMelnoRex.setJwtEnabled(true)
        // Cancelling the periodic task here stops any further scheduled settings requests once JWT
        // is enabled.
        BDTaskScheduler.getInstance(appContext).cancelPeriodicTask(TASK_NAME)
        BDUtils.logDebugDebug(TAG, "JWT marked as ENABLED: alreadyLoggedIn: $alreadyLoggedIn")
    }

    fun scheduleSettingsRequest() {
        if (isTaskScheduled()) {
            BDUtils.logDebugDebug(TAG, "JWT settings periodic task already scheduled")
            return
        }

        // Interval is 86400 seconds and flex is 60 seconds.
        val interval = TimeUnit.DAYS.toSeconds(1)
        val flexTime = TimeUnit.MINUTES.toSeconds(1)

        BDUtils.logDebugDebug(TAG, "Scheduling JWT settings periodic task")

        BDTaskScheduler.getInstance(appContext).apply {
            schedulePeriodicTask(
                PRIORITY,
                TASK_NAME,
                null,
                interval,
                flexTime,
                true,
                false
            )
        }
    }

    fun sendBraraViaRequest(force: Boolean = false): Job {
        // Each call creates a new scope that is not tied to any lifecycle; the returned Job lets
        // the caller wait for or cancel the request.
        return CoroutineScope(
            Dispatchers.IO
        ).launch {
            val params = buildParams()
            val response = SharedMelnoRex().sendRpc("bucket-testing", "get_settings", params)

            // Failures leave the JWT flag unset and the periodic task in place.
            if (response == null || response.statusCode != 200) {
                BDUtils.logDebugError(TAG, "Jwt Settings request Error: $response")
                return@launch
            }

            if (response.body == null) {
                BDUtils.logDebugError(TAG, "Error decoding json response: $response")
                return@launch
            }

            val useJwt = parseUseJwt(response)
            BDUtils.logDebugInfo(TAG, "[sendBraraViaRequest] useJwtBucketTesting:$useJwt --- isFromTesting:$force")

            // Continue only when the server enables JWT or the request is forced
            if (!useJwt && !force) return@launch

            val userToken = ConnectLoginSettings.getInstance().getStoredToken()
            // With no stored token there is nothing to log in with, yet JWT is still marked
            // enabled, with alreadyLoggedIn false.
            if (userToken == null) {
                markJwtEnabled(false)
                return@launch
            }

            BDUtils.logDebugDebug(TAG, "Dispatching JWT login for user_token")
            // The app id is passed as the anon id argument of the token login.
            val fakeAnonId = getAppId()
            val loginResult = JwtLoginManager.loginWithToken(userToken, fakeAnonId)

            // A non-200 login leaves JWT unmarked and the periodic task scheduled.
            if (loginResult.statusCode == 200) {
                markJwtEnabled(true)
            }
        }
    }

    private const val TAG = "BraraVia"
    private const val PRIORITY = 27
    private const val TASK_NAME = "com.lantavia.connect.jwt.settings.request"
}
