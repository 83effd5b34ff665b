/*
 * Wraps the account-linking calls of a cloud JSON-RPC service for this app: bootstrapping,
 * connecting the device, external and Google sign-in, context switching, logout, user-info sync
 * and app-state reporting. Each call builds a fresh BdMelnoRex, points it at serverName when one
 * is set, sends one command to a service path and maps the reply to a code. In that code, 200
 * means success, an HTTP status or JSON-RPC error code is passed through, and a method-specific
 * negative code means no reply arrived. Results are written into the ConnectLoginSettings
 * singleton. init must run first, because most calls return early while appId is null.
 */
package connect.login

import android.accounts.Account
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import app.cloud.service.JwtLoginManager
import app.cloud2.ConnectPreferences
import app.profile.UserProfile
import res.R
import com.bd.android.connect.subscriptions.SubscriptionManager
import com.bd.android.shared.BDUtils
import com.bd.android.shared.cloudcom.BdMelnoRex
import com.bd.android.shared.cloudcom.KatastifFileUploader
import com.bd.android.shared.extensions.isNotNullOrEmpty
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.gson.Gson
import api.ApiResponse
import java.io.IOException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps process-wide state in a singleton object; the lint suppression covers holding a Context in
 * a static field.
 */
@SuppressLint("StaticFieldLeak")
object ConnectLoginMelnoRex {
    /**
     * Used for string resources, the Google token lookup and device identifiers; when it is null,
     * externalLogin returns -101 and getGoogleToken returns -4000.
     */
    var context: Context? = null
    /**
     * Sent as partner_id by externalLogin and getPermanentToken.
     */
    var partnerId: String? = null
    /**
     * Gates almost every call and is compared against the app ids the server returns during
     * bootstrap.
     */
    var appId: String? = null
    var senderId: String? = null
    /**
     * When non-null, overrides the server of every BdMelnoRex built here except in externalLogin,
     * which always uses the connect_server_url resource.
     */
    var serverName: String? = null
    /**
     * Cleared at the start of bootstrap, before the request is sent, so it is false even when the
     * bootstrap then fails.
     */
    var bootstrapPending = false
    
    /**
     * Outcome of a call: 200 means success, and other codes are HTTP statuses, JSON-RPC error
     * codes or local negative codes such as -4004 for a missing app id; isOkAnswer also requires
     * error to be null.
     */
    data class CloudAnswer(
        val code: Int,
        val error: String? = null
    )

    /**
     * Counts IOException retries in getGoogleToken; it is shared across calls and reset only when
     * the limit of 5 is reached.
     */
    private var retryCount = 0

    /**
     * Exchanges a bootstrap token for a user token via connect/app_bootstrap retrieve, checks that
     * the server lists this appId, and stores the user token only when both steps pass.
     */
    suspend fun bootstrap(bootstrap: String): CloudAnswer {
        if (appId == null) return CloudAnswer(-4004, "Missing app id")

        bootstrapPending = false

        val bdCC = BdMelnoRex()
        if (serverName != null) bdCC.setServerName(serverName)
        val command = "retrieve"
        var servicePathName: String? = null
        var parameters: JSONObject? = null

        parameters = JSONObject()
        try {
            parameters.putOpt("bootstrap_token", bootstrap)
        } catch (e: JSONException) {
            return CloudAnswer(-164, "Bootstrap token is null")
        }

        servicePathName = "connect/app_bootstrap"
        // accountType is null here, whereas connectApp, logout and the other session calls pass
        // the PDI JSON.
        val accountType = null
        val response = bdCC.request(servicePathName, command, parameters, accountType)
        if (response != null) {
            when (response.httpResponseCode) {
                200 -> {

                    val result = response.getResultResponse()
                    if (result != null) {
                        //get usertoken
                        val usertoken = result.optString("user_token")
                        // An empty user token returns 32004 before anything else is saved; the
                        // bootstrap token is kept as a referral token instead.
                        if (usertoken.isEmpty()) {
                            ConnectLoginSettings.getInstance().setReferralToken(bootstrap)
                            return CloudAnswer(32004, "User token is null")
                        }

                        // Service and activity ids are stored only for non-management apps; a
                        // missing activity_id is saved as an empty string.
                        if (!ConnectPreferences.isManagementApp()) {
                            ConnectPreferences.serviceId = result.optString("service_id")
                            ConnectPreferences.activityId = result.optString("activity_id", "")
                        }

                        // validate app id
                        val formatVersion = result.optString("format_version", "1.0")
                        var appIdFromServer: String? = null
                        // Format "1.0" carries a single app_id, and "2.0" carries an apps array
                        // that is searched for appId; any other version leaves appIdFromServer
                        // null, which fails the check below.
                        when (formatVersion) {
                            "1.0" -> {
                                appIdFromServer = result.optString("app_id", null)
                            }
                            "2.0" -> {
                                val modulesArray = result.optJSONArray("apps")
                                if (modulesArray != null) {
                                    // Stops at the first match; without one the variable ends up
                                    // holding the last entry's app_id or null, so the check below
                                    // rejects it. Malformed entries are skipped.
                                    for (i in 0 until modulesArray.length()) {
                                        try {
                                            val moduleObj = modulesArray.getJSONObject(i)
                                            appIdFromServer = moduleObj.optString("app_id", null)
                                            if (appIdFromServer != null && appIdFromServer == appId) {
                                                break
                                            }
                                        } catch (e: JSONException) {
                                        }
                                    }
                                }
                            }
                        }
                        // Example: appId "a1" with apps [{app_id:"b2"},{app_id:"a1"}] passes,
                        // while apps [{app_id:"b2"}] gives -4005 and the user token is not saved.
                        if (appIdFromServer == null || appIdFromServer != appId) {
                            return CloudAnswer(-4005, "Incorrect app id")
                        }

                        //save user token
                        ConnectLoginSettings.getInstance().userToken = usertoken
                        return CloudAnswer(200)

                    } else {
                        // A 200 reply without a result object carries a JSON-RPC error, and its
                        // code and message are returned unchanged.
                        return CloudAnswer(response.errorCodeFromJsonRPC, response.errorMessageFromJsonRPC)
                    }
                } //case 200
                else -> {
                    return CloudAnswer(response.httpResponseCode, "Http error code: ${response.httpResponseCode}")
                }
            }
        }
        // Reached only when request returned null.
        return CloudAnswer(-150, "Error during checking bootstrap")
    }

    /**
     * Registers this device for appId through connect/app_mgmt connect_app, sending device details
     * plus the PDI JSON as connect source, and stores the device id the server assigns.
     */
    suspend fun connectApp(bootstrapToken: String?): CloudAnswer {
        if (appId == null)
            return CloudAnswer(-4004, "App id is null")

        // A null getPdi result is reported with the same -4004 code as a missing app id.
        val connectSrc = PdiBuilder.getPdi(appId!!) ?: return CloudAnswer(-4004, "App id is null")

        val bdCC = BdMelnoRex()
        if (serverName != null) bdCC.setServerName(serverName)
        val command = "connect_app"

        // buildDeviceInfo returns {"device": {...}}; the app id, connect source and optional
        // bootstrap token are added alongside that key.
        val parameters = buildDeviceInfo() ?: return CloudAnswer(-4001, "Device info is null")

        try {
            parameters.put("app_id", appId)
            parameters.put("connect_source", connectSrc)
            if (bootstrapToken != null) {
                parameters.put("bootstrap_token", bootstrapToken)
            }
        } catch (e: JSONException) {}

        val servicePathName = "connect/app_mgmt"
        val accountType = connectSrc
        val response = bdCC.request(servicePathName, command, parameters, accountType)
        if (response != null) {
            when (response.httpResponseCode) {
                200 -> {

                    val result = response.getResultResponse()
                    if (result != null) {
                        //get and save device id
                        val deviceId = result.optString("device_id")
                        // An empty device_id stores nothing, and the method falls through to -165,
                        // the same code used when no response arrives.
                        if (deviceId.isNotEmpty()) {
                            ConnectLoginSettings.getInstance().deviceId = deviceId
                            // The uploader gets a fresh getPdi result, read after the device id
                            // was saved, or an empty object when appId is null.
                            KatastifFileUploader.setConnectSource(appId?.let { PdiBuilder.getPdi(it) } ?: JSONObject())
                            return CloudAnswer(200)
                        }

                    } else {
                        return CloudAnswer(response.errorCodeFromJsonRPC, response.errorMessageFromJsonRPC)
                    }
                } //case 200
                else -> {
                    return CloudAnswer(response.httpResponseCode, "Http error code: ${response.httpResponseCode}")
                }
            }
        }
        return CloudAnswer(-165, "Error during connecting app")
    }


    /**
     * Signs in with a third-party token through user/external_login and returns the code paired
     * with the user token. The token is null unless the status is "ok" and the token is non-empty.
     */
    suspend fun externalLogin(token: String, authenticator: String): Pair<Int, String?> {
            val bdCC = BdMelnoRex()
            // This call ignores serverName and always targets the connect_server_url resource;
            // without a context it returns -101 before any request.
            val cLoginUrl = context?.getString(R.string.connect_server_url) ?: return Pair(-101, null)
            bdCC.setServerName(cLoginUrl)

            val command = "user/external_login"
            val parameters = JSONObject()
            try {
                parameters.put("ext_src", authenticator)
                parameters.put("token", token)
                parameters.put("partner_id", partnerId)
                parameters.put("redirect_url", "native://$appId")
            } catch (e: JSONException) {
            }
            val response = bdCC.request(command, parameters)
            if (response != null) {
                val httpResponseCode = response.httpResponseCode

                // An error body takes precedence over the JSON-RPC body, and either one is read
                // for its status field.
                var result = response.errorResponse
                if (result == null)
                    result = response.jsonRpcResponse
                if (result != null) { //Delivered - no error
                    val status = result.optString("status")
                    if (status.equals("ok", ignoreCase = true)) {
                        //get usertoken
                        val uToken = result.optString("user_token")
                        return Pair(200, uToken.ifEmpty { null })
                    } else if (status.equals("error", ignoreCase = true)) { //Delivered - server error
                        val errorCode = result.optInt("code")
                        val errorType = result.optString("type")

                        // Known error types map to fixed local codes, matched case-insensitively
                        // before the numeric code is considered.
                        if (errorType.equals("InvalidParametersError", ignoreCase = true))
                            return Pair(-4001, null)
                        else if (errorType.equals("token_problem", ignoreCase = true))
                            return Pair(-4002, null)
                        else if (errorType.equals("SocialNetworkEmailError", ignoreCase = true)) {
                            return Pair(-4008, null)
                        } else if (errorType.equals("ExternalAuthorizationError", ignoreCase = true))
                            return Pair(-4009, null)

                        // Without a known type, code 0 with no type returns the HTTP status, code
                        // 0 with an unknown type returns 4010, and a non-zero code is returned as
                        // it is. Example: code 0 with type "Other" gives 4010, and code 31 with
                        // type "" gives 31.
                        if (errorCode == 0 && TextUtils.isEmpty(errorType))
                            return Pair(httpResponseCode, null)
                        else if (errorCode == 0 && !TextUtils.isEmpty(errorType))
                            return Pair(4010, null)
                        return Pair(errorCode, null)
                    } else { //Not formed responses ...
                        // A status other than ok or error returns the HTTP status with no token.
                        return Pair(httpResponseCode, null)
                    }
                }
                //Not Delivered/undefined datas
                return Pair(httpResponseCode, null)
            }

            // Reached only when request returned null.
            return Pair(-154, null)
    }

    /**
     * Ends the server session through connect/login logout, sending no parameters and passing the
     * PDI JSON as account type.
     */
    suspend fun logout(): CloudAnswer {
        if (appId == null)
            return CloudAnswer(-155, "App id is null")
        val connectSrc = PdiBuilder.getPdi(appId!!) ?: return CloudAnswer(-155, "App id is null")
        val bdCC = BdMelnoRex()
        if (serverName != null) bdCC.setServerName(serverName)
        val command = "logout"
        val servicePathName = "connect/login"
        val accountType = connectSrc
        val response = bdCC.request(servicePathName, command, null, accountType)
        if (response != null) {
            when (response.httpResponseCode) {
                200 -> {

                    val result = response.getResultResponse()
                    if (result != null) {
                        // A result whose status is not "ok" falls through to the final -155, the
                        // same code used for a missing app id or a missing response.
                        if (result.optString("status").equals("ok", ignoreCase = true)) {
                            return CloudAnswer(200)
                        }
                    } else {
                        return CloudAnswer(response.errorCodeFromJsonRPC, response.errorMessageFromJsonRPC)
                    }
                } //case 200
                else -> {
                    return CloudAnswer(response.httpResponseCode, "Http error code: ${response.httpResponseCode}")
                }
            }
        }
        return CloudAnswer(-155, "Error during logout")
    }

    /**
     * Fetches an OAuth token for gAccount with profile and email scopes. For a v2 login the raw
     * token is returned with 200; otherwise it is exchanged at once through externalLogin.
     */
    suspend fun getGoogleToken(gAccount: Account, isV2Login: Boolean): Pair<Int, Any?> {
        var gToken: String? = null

        try {
            val bundle = Bundle().apply {
                putBoolean("suppressProgressScreen", true)
            }
            // A null context skips the lookup and, like an empty token, yields -4000.
            gToken = context?.let { GoogleAuthUtil.getToken(it, gAccount, "oauth2:profile email", bundle) }
            if (gToken == null) {
                return Pair(-4000, null)
            }

            if (TextUtils.isEmpty(gToken)) {
                return Pair(-4000, null)
            }
            return if (isV2Login)
                Pair(200, gToken)
            else
                externalLogin(gToken, "google")
        } catch (je: GooglePlayServicesAvailabilityException) {
            // Google errors return -4007 with the exception itself as the second value, so a
            // caller can read recovery data such as the intent of a UserRecoverableAuthException.
            return Pair(-4007, je)
        } catch (je: UserRecoverableAuthException) {
            return Pair(-4007, je)
        } catch (je: GoogleAuthException) {
            return Pair(-4007, je)
        } catch (je: IOException) {
            val errorMsg = je.message
            when {
                // An IOException whose message is exactly "NetworkError" fails at once with -102,
                // and any other message retries by recursion. Starting from 0, five retries run,
                // and the sixth failure returns -4003 and resets the counter.
                errorMsg != null && errorMsg == "NetworkError" -> return Pair(-102, null)
                retryCount >= 5 -> {
                    retryCount = 0
                    return Pair(-4003, null)
                }
                else -> {
                    retryCount += 1
                    return getGoogleToken(gAccount, isV2Login)
                }
            }

        }
    }

    /**
     * Asks connect/login switch_context for a token scoped to contextId and stores it as
     * newContextTempUserToken; a 200 reply with an empty token falls through to -151.
     */
    suspend fun switchContext(contextId: String): CloudAnswer {

        val bdCC = BdMelnoRex()
        if (serverName != null) bdCC.setServerName(serverName)
        val command = "switch_context"
        val servicePathName = "connect/login"
        var parameters: JSONObject? = null
        var deviceJson: JSONObject? = null

        parameters = JSONObject()
        // appId is checked before the request is sent, and a null appId or a null PDI returns
        // -4004.
        if (appId != null) deviceJson = PdiBuilder.getPdi(appId!!) ?: return CloudAnswer(-4004, "App id is null")
        else return CloudAnswer(-4004, "App id is null")

        parameters.put("context_id", contextId)

        val accountType = deviceJson
        val response = bdCC.request(servicePathName, command, parameters, accountType)
        if (response != null) {
            when (response.httpResponseCode) {
                200 -> {

                    val result = response.getResultResponse()
                    if (result != null) {
                        val tempUserToken = result.optString("user_token")
                        if (tempUserToken.isNotEmpty()) {
                            ConnectLoginSettings.getInstance().newContextTempUserToken =
                                tempUserToken
                            return CloudAnswer(200)
                        }
                    } else {
                        return CloudAnswer(response.errorCodeFromJsonRPC, response.errorMessageFromJsonRPC)
                    }
                } //case 200
                else -> {
                    return CloudAnswer(response.httpResponseCode, "Http error code: ${response.httpResponseCode}")
                }
            }
        }
        return CloudAnswer(-151, "Error during getting new token for switch context")
    }

    /**
     * Exchanges a partner's temporary user token for a permanent one through connect/login
     * connect, sent without a connect source. Optional arguments are added only when non-null, and
     * loginType only when it is also non-empty.
     */
    suspend fun getPermanentToken(userTokenTemp: String, redirectUrl: String?, verifier: String?,
                                   loginType: String?
    ): CloudAnswer {
            val bdCC = BdMelnoRex()
            if (serverName != null) bdCC.setServerName(serverName)
            val command = "connect"
            val servicePathName = "connect/login"
            val parameters = JSONObject()
            try {
                parameters.put("partner_user_token", userTokenTemp)
                parameters.put("partner_id", partnerId)
                parameters.putOpt("app_id", appId)

                if (redirectUrl != null)
                    parameters.put("redirect_url", redirectUrl)
                if (verifier != null)
                    parameters.put("verifier", verifier)
                if (loginType.isNotNullOrEmpty())
                    parameters.put("type", loginType)
            } catch (e: JSONException) {
                return CloudAnswer(-162, "Error during creating parameters for permanent token")
            }

            val accountType = null
            val response = bdCC.request(servicePathName, command, parameters, accountType)
            if (response != null) {
                when (response.httpResponseCode) {
                    200 -> {

                        val result = response.getResultResponse()
                        if (result != null) {
                            val tempUserToken = result.optString("user_token")
                            if (tempUserToken.isNotEmpty()) {
                                // The permanent token goes into the same newContextTempUserToken
                                // field that switchContext writes, so whichever call runs later
                                // wins.
                                ConnectLoginSettings.getInstance().newContextTempUserToken =
                                    tempUserToken
                                return CloudAnswer(200)
                            } else {
                                // Here an empty token returns -101 instead of falling through to
                                // the final code.
                                return CloudAnswer(-101,
                                                   "Permanent user token is null")
                            }
                        } else {
                            return CloudAnswer(response.errorCodeFromJsonRPC, response.errorMessageFromJsonRPC)
                        }
                    } //case 200
                    else -> {
                        return CloudAnswer(response.httpResponseCode, "Http error code: ${response.httpResponseCode}")
                    }
                }
            }
            return CloudAnswer(-152, "Error during getting permanent token")
    }

    /**
     * Lists the user's profiles through connect/user_info profiles_list and saves the picture URL
     * of the first owner profile, returning 200 on that path. A missing profiles array or the
     * absence of an owner gives -166.
     */
    suspend fun syncProfiles(): Int {
        if (appId == null) {
            return -4004
        }
        val connectSrc = PdiBuilder.getPdi(appId!!) ?: return -4004

        val bdCC = BdMelnoRex()
        if (serverName != null) bdCC.setServerName(serverName)

        val servicePathName = "connect/user_info"
        val command = "profiles_list"
        val accountType = connectSrc
        val response = bdCC.request(servicePathName, command, null, accountType)
        // The null branch covers a missing response, since response?.httpResponseCode is then
        // null; in the other branches response is known to be non-null.
        when (response?.httpResponseCode) {
            200 -> {
                val result = response.getResultResponse()
                if (result != null) {
                    val profilesJson = result.optJSONArray("profiles")
                    if(profilesJson != null){
                        // Gson maps each array element onto UserProfile, and the profile is then
                        // chosen by its isOwner flag.
                        val profiles = Gson().fromJson(profilesJson.toString(), Array<UserProfile>::class.java)
                        val activeProfile = findActiveProfile(profiles)
                        if(activeProfile != null) {
                            ConnectLoginSettings.getInstance().profileImageUrl = activeProfile.profilePictureUrl
                            BDUtils.logDebugInfo("UserProfile", activeProfile.toString())
                            return 200
                        }
                    }
                } else {
                    return response.errorCodeFromJsonRPC
                }
            }
            null -> {
                return -166
            }
            else -> {
                return response.httpResponseCode
            }
        }
        return -166
    }

    /**
     * Reads the active profile's type through profile_get_active and stores it. A missing
     * profile_type is stored as null, and 200 is returned either way.
     */
    suspend fun fetchActiveProfile(): Int {
        if (appId == null) {
            return -4004
        }
        val connectSrc = PdiBuilder.getPdi(appId!!) ?: return -4004

        val bdCC = BdMelnoRex()
        if (serverName != null) bdCC.setServerName(serverName)

        val servicePathName = "connect/user_info"
        val command = "profile_get_active"

        val accountType = connectSrc
        val response = bdCC.request(servicePathName, command, null, accountType)
        when (response?.httpResponseCode) {
            200 -> {
                val result = response.getResultResponse()
                if (result != null) {
                    val profileType = result.optString("profile_type", null)
                    ConnectLoginSettings.getInstance().profileType = profileType
                    BDUtils.logDebugInfo("ConnectLoginMelnoRex", "ProfileType is: $profileType")
                    return 200
                } else {
                    return response.errorCodeFromJsonRPC
                }
            }
            null -> {
                return -166
            }
            else -> {
                return response.httpResponseCode
            }
        }
    }

    /**
     * Fetches account details through connect/user_info getInfo and writes them into
     * ConnectLoginSettings. With includeContextSubscriptions the request also asks for context
     * subscriptions; otherwise the parameters stay null.
     */
    suspend fun getUserInfo(includeContextSubscriptions: Boolean = false): CloudAnswer {
            if (appId == null)
                return CloudAnswer(-4004, "App id is null")
            val connectSrc = PdiBuilder.getPdi(appId!!) ?: return CloudAnswer(-4004, "App id is null")

            val bdCC = BdMelnoRex()
            if (serverName != null) bdCC.setServerName(serverName)
            var parameters: JSONObject? = null
            if(includeContextSubscriptions) {
                parameters = JSONObject()
                parameters.put("include_context_subscriptions", true)
            }
            val servicePathName = "connect/user_info"
            val command = "getInfo"
            val accountType = connectSrc
            val response = bdCC.request(servicePathName, command, parameters, accountType)
            if (response != null) {
                when (response.httpResponseCode) {
                    200 -> {
                        val result = response.getResultResponse()
                        if (result != null) {
                            val isConnectLogin = ConnectLoginSettings.getInstance()

                            // The whole result is stored as a string before the individual fields
                            // are picked out.
                            isConnectLogin.userInfoResponse = result.toString()
                            isConnectLogin.setLastAccountInfoTimestamp()

                            isConnectLogin.userFingerprint = result.optString("fingerprint", null)

                            val email = result.optString("email")
                            isConnectLogin.userMail = email

                            val firstname = result.optString("firstname")
                            val lastname = result.optString("lastname")


                            // Two non-empty names are joined with a space, and otherwise they are
                            // concatenated, so "Ana" and "" give "Ana" and two empty names give
                            // "".
                            val name = if (!TextUtils.isEmpty(firstname) && !TextUtils.isEmpty(lastname)) "$firstname $lastname" else firstname + lastname
                            isConnectLogin.userName = name
                            isConnectLogin.setAccountType(result.optString("type", null))
                            isConnectLogin.extId = result.optString("ext_id2", null)
                            isConnectLogin.organizationLevel = result.optInt("organization_level")
                            isConnectLogin.organizationName = result.optString("organization_name", null)
                            isConnectLogin.organizationLogo = result.optString("organization_logo", null)
                            isConnectLogin.providerId = result.optString("provider_id", null)
                            // Both profile calls send their own requests in sequence before the
                            // rest is saved; their codes are ignored, so a profile failure does
                            // not change this method's result.
                            syncProfiles()
                            fetchActiveProfile()

                            // If available, save the traits information (nullify if not available)
                            val traitsArray = result.optJSONArray("traits")
                            // An absent traits array stores null, which clears any earlier traits.
                            val userTraits = if (traitsArray != null) traitsArray.toString() else null
                            isConnectLogin.setUserTraits(userTraits)
                            isConnectLogin.userStatus = result.optString("user_status", null)

                            val groupsJson = result.optJSONArray("groups")
                            val currentCtxId = result.optString("current_context_id")
                            val primaryCtxId = result.optString("primary_context_id")
                            isConnectLogin.setCurrentContextId(currentCtxId)
                            // optString returns "" for a missing key and never null, so these
                            // assertions hold; an empty primary id skips the synthetic group that
                            // saveGroups would add.
                            saveGroups(groupsJson, currentCtxId!!, primaryCtxId!!)
                            saveNewsletterPrefs(result)
                            //Save contacts details
                            saveCommercialContact(result)
                            saveCustomerContact(result)

                            // Save telemetry metadata
                            val telemetryMetaData = result.optJSONObject("telemetry_metadata")
                            saveTelemetryMetadata(telemetryMetaData)

                            return CloudAnswer(200)
                        } else {
                            return CloudAnswer(response.errorCodeFromJsonRPC, response.errorMessageFromJsonRPC)
                        }
                    }
                    else -> {
                        return CloudAnswer(response.httpResponseCode, "Http error code: ${response.httpResponseCode}")
                    }
                }
            }
            return CloudAnswer(-161, "Error during getting user info")
    }

    /**
     * Must run before the network calls, which return early while appId is null; serverName is
     * left as it was.
     */
    fun init(context: Context, partnerId: String, appId: String, senderId: String) {
        this.context = context
        this.partnerId = partnerId
        this.appId = appId
        this.senderId = senderId
    }


    /**
     * For each product id from SubscriptionManager, asks connect/subscription remove_device to
     * detach this device from that product. Results are only logged, and nothing is returned.
     */
    suspend fun removeDeviceFromSubscriptions() {
        if (appId == null)
            return
        val connectSrc = PdiBuilder.getPdi(appId!!) ?: return

        val productIds = SubscriptionManager.getInstance().allProductIds

        val bdCC = BdMelnoRex()
        if (serverName != null) bdCC.setServerName(serverName)
        val command = "remove_device"
        var servicePathName: String? = null
        val parameters = JSONObject()
        val connectDest = JSONObject()
        try {
            // JSONObject.get throws when the PDI has no device_id, which ends the method before
            // any request is sent.
            connectDest.put("device_id", connectSrc.get("device_id"))
        } catch (e: JSONException) {
            return
        }

        for (productId in productIds) {
            if (TextUtils.isEmpty(productId)) continue

            try {
                // The same connectDest and parameters objects are reused, and each pass overwrites
                // app_id, so each request names one product; empty ids are skipped.
                connectDest.put("app_id", productId)
                parameters.put("connect_destination", connectDest)
            } catch (e: JSONException) {
                continue
            }

            servicePathName = "connect/subscription"
            val response = bdCC.request(servicePathName, command, parameters, connectSrc)

            if (response != null) {
                when (response.httpResponseCode) {
                    200 -> {
                        val result = response.getResultResponse()
                        if (result != null) {
                            // Success is logged only when status is the integer 0; a missing
                            // status defaults to Integer.MIN_VALUE, which never matches.
                            if (result.optInt("status", Integer.MIN_VALUE) == 0)
                                BDUtils.logDebugInfo("ConnectLoginMelnoRex", "Device removed from subscriptions")
                        }
                    } //case 200
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Reports the installed version and login state to connect/app_mgmt report_app_state, with the
     * PDI as connect source. state is 1 for login and 0 for logout, and result is always "OK".
     */
    suspend fun reportAppState(isLogin: Boolean): CloudAnswer {
        val bdCC = BdMelnoRex()
        if (serverName != null) bdCC.setServerName(serverName)
        val command = "report_app_state"
        val servicePathName = "connect/app_mgmt"
        var parameters: JSONObject?
        val connSrc: JSONObject?
        parameters = JSONObject()
        if (appId != null)
            connSrc = PdiBuilder.getPdi(appId!!) ?: return CloudAnswer(-4004, "App id is null")
        else
            return CloudAnswer(-4004, "App id is null")
        try {
            parameters.put("app_id", appId)
            parameters.put("installed_version", BDUtils.getRunningAppVersionName(context))
            parameters.put("result", "OK")
            parameters.put("state", if (isLogin) 1 else 0)
        } catch (e: JSONException) {
        }

        val response = bdCC.request(servicePathName, command, parameters, connSrc)
        if (response != null) {
            when (response.httpResponseCode) {
                200 -> {

                    val result = response.getResultResponse()
                    if (result != null) {
                        // The status must be exactly lowercase "ok", unlike logout, which ignores
                        // case; any other status falls through to -151.
                        if (TextUtils.equals(result.optString("status"), "ok")) {
                            return CloudAnswer(200)
                        }
                    } else {
                        return CloudAnswer(response.errorCodeFromJsonRPC, response.errorMessageFromJsonRPC)
                    }
                } //case 200
                else -> {
                    return CloudAnswer(response.httpResponseCode, "Http error code: ${response.httpResponseCode}")
                }
            }
        }
        return CloudAnswer(-151, "Error during reporting app state")
    }

    /**
     * Builds the {"device": {...}} block for connectApp. The MAC, IMEI and Android id are added
     * only when BDUtils returns non-empty values. A JSON error logs and returns null, which
     * connectApp turns into -4001.
     */
    private fun buildDeviceInfo(): JSONObject? {
        val deviceInfo = JSONObject()
        try {
            val deviceName = ConnectLoginSettings.getInstance().deviceName
            deviceInfo.put("device_name", deviceName)
            val model = Build.MODEL
            val manufacturer = Build.MANUFACTURER
            // The manufacturer is prefixed unless the model already starts with it: maker "Acme"
            // with model "X1" gives "Acme X1", while model "Acme X1" stays unchanged.
            deviceInfo.put("device_model", if (!model.startsWith(manufacturer)) "$manufacturer $model" else model)
            // All supported ABIs are joined by commas in the order the platform lists them.
            deviceInfo.put("device_os_arch", Build.SUPPORTED_ABIS.joinToString(","))

            val macs = JSONArray()
            val macAddr = BDUtils.getDeviceMacAddress(context)
            if (!TextUtils.isEmpty(macAddr)) {
                // The MAC is uppercased with the root locale so the result does not depend on the
                // device language.
                macs.put(macAddr!!.uppercase(Locale.ROOT))
            }

            if (macs.length() > 0) {
                deviceInfo.put("macs", macs)
            }

            val imeis = JSONArray()
            val imei = BDUtils.getIMEI(context)
            if (!TextUtils.isEmpty(imei)) {
                imeis.put(imei)
            }

            if (imeis.length() > 0) {
                deviceInfo.put("imeis", imeis)
            }

            val androidID = BDUtils.getAndroidID(context)
            if (!TextUtils.isEmpty(androidID)) {
                deviceInfo.putOpt("androidid", androidID)
            }

            deviceInfo.putOpt("device_type", BDUtils.getDeviceType(context))
            deviceInfo.putOpt("device_os", "android")

            return JSONObject().putOpt("device", deviceInfo)

        } catch (e: JSONException) {
            BDUtils.logDebugError("ConnectLoginMelnoRex", "Error creating device json for connect_app")
            return null
        }

    }

    /**
     * Returns the first profile whose isOwner is true, or null when there is none.
     */
    private fun findActiveProfile(profiles: Array<UserProfile>): UserProfile? {
        profiles.forEach {
            if (it.isOwner) {
                return it
            }
        }
        return null
    }

    /**
     * A group counts only when invite_accepted is a boolean and role, group_type, group_id and
     * group_label are all non-empty. optString gives "" for missing keys, so absent fields fail
     * the length checks.
     */
    private fun isValidGroup(group: JSONObject): Boolean {
        // only requires invite_accepted to be present as a boolean, its value is not checked
        try {
            group.getBoolean("invite_accepted")
        } catch (e: JSONException) {
            return false
        }

        val role = group.optString("role")
        val type = group.optString("group_type")
        val id = group.optString("group_id")
        val name = group.optString("group_label")

        return role != null && role.length > 0
                && type != null && type.length > 0
                && id != null && id.length > 0
                && name != null && name.length > 0
    }

    /**
     * Treats any 2xx code as success: 204 passes, while 300 and null fail.
     */
    fun isSuccessCode(code: Int?): Boolean = code != null && 200 <= code && code < 300
    fun isOkAnswer(answer: CloudAnswer): Boolean = isSuccessCode(answer.code) && answer.error == null
    /**
     * Used for JwtLoginManager results and likewise requires the error object to be null.
     */
    fun isOkResult(response: ApiResponse): Boolean = isSuccessCode(response.code) && response.error == null

    /**
     * Revokes tokens via JwtLoginManager and maps the ApiResponse to a CloudAnswer: 200 on
     * success, otherwise its code and error message, which may be null.
     */
    suspend fun revokeTokens(): CloudAnswer {
        val response = JwtLoginManager.revokeTokens()
        return if (isOkResult(response)) {
            CloudAnswer(200)
        } else {
            CloudAnswer(response.code, response.error?.message)
        }
    }

    /**
     * Keeps only valid groups, flags the one matching currentCtxId as current, and stores the list
     * as a JSON string; a null array or a JSON error clears the stored groups.
     */
    private fun saveGroups(groupsJson: JSONArray?, currentCtxId: String, primaryCtxId: String) {
        if (groupsJson == null) {
            ConnectLoginSettings.getInstance().userGroups = null
            return
        }

        var primaryFound = false
        var validGroups = JSONArray()
        try {
            for (j in 0 until groupsJson.length()) {
                val group = groupsJson.get(j) as JSONObject
                if (isValidGroup(group)) {
                    val contextId = group.optString("context_id")
                    if (primaryCtxId == contextId) {
                        primaryFound = true
                    }
                    // The flag is written into the group object taken from groupsJson itself.
                    group.put("current", contextId == currentCtxId)
                    validGroups.put(group)
                }
            }

            // When the primary context is not among the valid groups, a personal entry carrying
            // only four keys is appended. Example: with primary "p1" absent and current "p1", the
            // entry {context_id:"p1", current:true, group_type:"personal", invite_accepted:true}
            // is added.
            if (!primaryFound && primaryCtxId.isNotEmpty()) {
                val primaryCtx = JSONObject()
                primaryCtx.put("context_id", primaryCtxId)
                primaryCtx.put("current", currentCtxId == primaryCtxId)
                primaryCtx.put("group_type", "personal")
                primaryCtx.put("invite_accepted", true)
                validGroups.put(primaryCtx)
            }

            ConnectLoginSettings.getInstance().userGroups = validGroups.toString()

        } catch (e: JSONException) {
            ConnectLoginSettings.getInstance().userGroups = null
        }
    }

    /**
     * Only keys present in commercial_contact are written, so missing ones keep their previously
     * stored values.
     */
    fun saveCommercialContact(result: JSONObject) {
        val commercialContact = result.optJSONObject("commercial_contact")
        if(commercialContact != null){
            if(commercialContact.has("website")){
                ConnectLoginSettings.getInstance().commercialContractWebsite = commercialContact.optString("website", null)
            }

            if(commercialContact.has("phone")){
                ConnectLoginSettings.getInstance().commercialContractPhone = commercialContact.optString("phone", null)
            }

            if(commercialContact.has("email")){
                ConnectLoginSettings.getInstance().commercialContractEmail = commercialContact.optString("email", null)
            }
        }
    }

    /**
     * Same rule for customer_contact, of which only website is read.
     */
    fun saveCustomerContact(result: JSONObject) {
        val customerContact = result.optJSONObject("customer_contact")
        if(customerContact != null){
            if(customerContact.has("website")){
                ConnectLoginSettings.getInstance().customerContactWebsite = customerContact.optString("website", null)
            }
        }
    }

    /**
     * Writes each newsletter flag only when its key appears under newsletter.viaProduct; a value
     * that cannot be read as a boolean falls back to true.
     */
    private fun saveNewsletterPrefs(result: JSONObject) {
        val newsletter = result.optJSONObject("newsletter")

        if(newsletter != null){
            val viaProduct = newsletter.optJSONObject("viaProduct")
            if(viaProduct != null){
                if(viaProduct.has("receiveThreatsInsights")){
                    ConnectLoginSettings.getInstance().setNewsletterThreatsInsightsEnabled(viaProduct.optBoolean("receiveThreatsInsights",true))
                }

                if(viaProduct.has("receiveNews")){
                    ConnectLoginSettings.getInstance().setNewsletterNewsEnabled(viaProduct.optBoolean("receiveNews",true))
                }

                if(viaProduct.has("receiveOffers")){
                    ConnectLoginSettings.getInstance().setNewsletterOffersEnabled(viaProduct.optBoolean("receiveOffers",true))
                }
            }
        }
    }
    /**
     * Stores telemetry_metadata as a string; when the key is absent, the stored value is left
     * unchanged instead of cleared.
     */
    private fun saveTelemetryMetadata(result: JSONObject?){
        if(result == null) return
        ConnectLoginSettings.getInstance().telemetryMetadata = result.toString()
    }
}
