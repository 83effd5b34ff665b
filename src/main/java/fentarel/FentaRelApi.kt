/*
 * Wraps the web-protection commands as callback-style Kotlin functions. A caller picks an
 * operation, and AntimalwareClient.execute runs the matching WEB_PROTECTION command. The command's
 * completion lambda then hands its response to a private notify helper, which invokes the caller's
 * onResult. The object holds no state, so calls are independent and may be made in any order. When
 * onResult fires, and on which thread, depends on when the command invokes its completion lambda.
 */
package fentarel

import android.app.Activity
import app.resources.AntimalwareClient
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.webprotectiondns.sdk.commands.PauseStatus
import com.lantavia.webprotectiondns.sdk.commands.TunnelStatus
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION
import com.lantavia.webprotectiondns.sdk.commands.FentaRelError
import com.lantavia.webprotectiondns.sdk.commands.WhitelistedDomain
import org.json.JSONObject

/**
 * Each call builds one WEB_PROTECTION command, runs it through AntimalwareClient.execute and
 * passes the command's response to onResult through a notify helper. Nothing here validates
 * arguments, retries or maps errors, so FentaRelError values reach callers exactly as the
 * command produced them.
 */
internal object FentaRelApi {
    /**
     * The result is a set of package names, the same form that addExcludedApps and
     * removeExcludedApps take as input.
     */
    fun getExcludedApps(onResult: (EvroVioResponse<Set<String>, FentaRelError>) -> Unit) {
        AntimalwareClient.execute(WEB_PROTECTION.CMD_GET_EXCLUDED_APPS {
            notifyExcludedApps(onResult, it)
        })
    }

    /**
     * Takes WhitelistedDomain objects, while removeWhitelistDomains takes plain strings, so
     * removing an entry means passing its domain string rather than the object that was added.
     */
    fun addWhitelistDomains(
        domains: Set<WhitelistedDomain>,
        onResult: (EvroVioResponse<Unit, FentaRelError>) -> Unit
    ) {
        AntimalwareClient.execute(WEB_PROTECTION.CMD_ADD_WHITELIST_DOMAINS(domains) {
            notifyWhitelistAdded(onResult, it)
        })
    }

    /**
     * Resolves with a Boolean on success, or with a FentaRelError, as the response's second type
     * parameter declares.
     */
    fun checkProfileInstalled(onResult: (EvroVioResponse<Boolean, FentaRelError>) -> Unit) {
        AntimalwareClient.execute(WEB_PROTECTION.CMD_PROFILE_INSTALLED {
            notifyProfileInstalled(onResult, it)
        })
    }

    fun addExcludedApps(
        packageNames: Set<String>,
        onResult: (EvroVioResponse<Unit, FentaRelError>) -> Unit
    ) {
        AntimalwareClient.execute(WEB_PROTECTION.CMD_ADD_EXCLUDED_APPS(packageNames) {
            notifyExcludedAppsAdded(onResult, it)
        })
    }

    /**
     * fromDate and toDate reach the command as raw strings with no parsing or ordering check, so
     * their accepted format is whatever the command accepts; the report comes back as an unparsed
     * JSONObject.
     */
    fun getScanReport(
        fromDate: String,
        toDate: String,
        onResult: (EvroVioResponse<JSONObject, FentaRelError>) -> Unit
    ) {
        AntimalwareClient.execute(WEB_PROTECTION.CMD_GET_SCAN_REPORT(fromDate, toDate) {
            notifyScanReport(onResult, it)
        })
    }

    /**
     * date and limit go to the command unchanged; a zero or negative limit is not rejected here.
     */
    fun getTopCategories(
        date: String,
        limit: Int,
        onResult: (EvroVioResponse<JSONObject, FentaRelError>) -> Unit
    ) {
        AntimalwareClient.execute(WEB_PROTECTION.CMD_GET_TOP_CATEGORIES(date, limit) {
            notifyTopCategories(onResult, it)
        })
    }

    /**
     * The Activity is passed straight into the command; this object neither keeps nor checks it.
     */
    fun requestVpnPermission(
        activity: Activity,
        onResult: (EvroVioResponse<Unit, FentaRelError>) -> Unit
    ) {
        AntimalwareClient.execute(WEB_PROTECTION.CMD_REQUEST_VPN_PERMISSION(activity) {
            notifyVpnPermission(onResult, it)
        })
    }

    /**
     * count is the first parameter here but the last argument of CMD_GET_THREATS, so keep the
     * reordering when editing; a null fromDate or toDate is forwarded as null.
     */
    fun getThreats(
        count: Int,
        fromDate: String?,
        toDate: String?,
        onResult: (EvroVioResponse<JSONObject, FentaRelError>) -> Unit
    ) {
        AntimalwareClient.execute(WEB_PROTECTION.CMD_GET_THREATS(fromDate, toDate, count) {
            notifyThreats(onResult, it)
        })
    }

    /**
     * Nothing here tracks whether protection is running, so each stop or start call reaches the
     * command even when repeated.
     */
    fun stopProtection(onResult: (EvroVioResponse<Unit, FentaRelError>) -> Unit) {
        AntimalwareClient.execute(WEB_PROTECTION.CMD_STOP_PROTECTION {
            notifyProtectionStopped(onResult, it)
        })
    }

    fun startProtection(onResult: (EvroVioResponse<Unit, FentaRelError>) -> Unit) {
        AntimalwareClient.execute(WEB_PROTECTION.CMD_START_PROTECTION {
            notifyProtectionStarted(onResult, it)
        })
    }

    fun pauseProtection(onResult: (EvroVioResponse<PauseStatus, FentaRelError>) -> Unit) {
        // The command always receives the fixed value 10L, so callers cannot vary it; the response
        // reports the resulting PauseStatus.
        AntimalwareClient.execute(WEB_PROTECTION.CMD_PAUSE_PROTECTION(10L) {
            notifyPauseStatus(onResult, it)
        })
    }

    /**
     * Returns WhitelistedDomain objects, the type that addWhitelistDomains accepts.
     */
    fun getWhitelistDomains(onResult: (EvroVioResponse<Set<WhitelistedDomain>, FentaRelError>) -> Unit) {
        AntimalwareClient.execute(WEB_PROTECTION.CMD_GET_WHITELIST_DOMAINS {
            notifyWhitelistDomains(onResult, it)
        })
    }

    fun removeWhitelistDomains(
        domains: Set<String>,
        onResult: (EvroVioResponse<Unit, FentaRelError>) -> Unit
    ) {
        AntimalwareClient.execute(WEB_PROTECTION.CMD_REMOVE_WHITELIST_DOMAINS(domains) {
            notifyWhitelistRemoved(onResult, it)
        })
    }

    /**
     * The status is not cached, so each call runs a fresh command and delivers whatever
     * TunnelStatus it produces.
     */
    fun getProtectionStatus(onResult: (EvroVioResponse<TunnelStatus, FentaRelError>) -> Unit) {
        AntimalwareClient.execute(WEB_PROTECTION.CMD_GET_STATUS {
            notifyStatus(onResult, it)
        })
    }

    fun removeExcludedApps(
        packageNames: Set<String>,
        onResult: (EvroVioResponse<Unit, FentaRelError>) -> Unit
    ) {
        AntimalwareClient.execute(WEB_PROTECTION.CMD_REMOVE_EXCLUDED_APPS(packageNames) {
            notifyExcludedAppsRemoved(onResult, it)
        })
    }

    /**
     * Each notify helper from here down calls onResult once per response it receives, passing the
     * value unchanged; every public method has its own helper, so handling for one operation can
     * change without touching the others.
     */
    private fun notifyExcludedAppsRemoved(
        onResult: (EvroVioResponse<Unit, FentaRelError>) -> Unit,
        response: EvroVioResponse<Unit, FentaRelError>
    ) {
        onResult.invoke(response)
    }

    private fun notifyStatus(
        onResult: (EvroVioResponse<TunnelStatus, FentaRelError>) -> Unit,
        response: EvroVioResponse<TunnelStatus, FentaRelError>
    ) {
        onResult.invoke(response)
    }

    private fun notifyPauseStatus(
        onResult: (EvroVioResponse<PauseStatus, FentaRelError>) -> Unit,
        response: EvroVioResponse<PauseStatus, FentaRelError>
    ) {
        onResult.invoke(response)
    }

    private fun notifyWhitelistDomains(
        onResult: (EvroVioResponse<Set<WhitelistedDomain>, FentaRelError>) -> Unit,
        response: EvroVioResponse<Set<WhitelistedDomain>, FentaRelError>
    ) {
        onResult.invoke(response)
    }

    private fun notifyWhitelistRemoved(
        onResult: (EvroVioResponse<Unit, FentaRelError>) -> Unit,
        response: EvroVioResponse<Unit, FentaRelError>
    ) {
        onResult.invoke(response)
    }

    private fun notifyProtectionStopped(
        onResult: (EvroVioResponse<Unit, FentaRelError>) -> Unit,
        response: EvroVioResponse<Unit, FentaRelError>
    ) {
        onResult.invoke(response)
    }

    private fun notifyProtectionStarted(
        onResult: (EvroVioResponse<Unit, FentaRelError>) -> Unit,
        response: EvroVioResponse<Unit, FentaRelError>
    ) {
        onResult.invoke(response)
    }

    /**
     * Threats, scan reports and top categories all arrive as raw JSONObjects; no field is read or
     * checked before the caller gets them.
     */
    private fun notifyThreats(
        onResult: (EvroVioResponse<JSONObject, FentaRelError>) -> Unit,
        response: EvroVioResponse<JSONObject, FentaRelError>
    ) {
        onResult.invoke(response)
    }

    private fun notifyScanReport(
        onResult: (EvroVioResponse<JSONObject, FentaRelError>) -> Unit,
        response: EvroVioResponse<JSONObject, FentaRelError>
    ) {
        onResult.invoke(response)
    }

    private fun notifyTopCategories(
        onResult: (EvroVioResponse<JSONObject, FentaRelError>) -> Unit,
        response: EvroVioResponse<JSONObject, FentaRelError>
    ) {
        onResult.invoke(response)
    }

    private fun notifyVpnPermission(
        onResult: (EvroVioResponse<Unit, FentaRelError>) -> Unit,
        response: EvroVioResponse<Unit, FentaRelError>
    ) {
        onResult.invoke(response)
    }

    private fun notifyExcludedApps(
        onResult: (EvroVioResponse<Set<String>, FentaRelError>) -> Unit,
        response: EvroVioResponse<Set<String>, FentaRelError>
    ) {
        onResult.invoke(response)
    }

    private fun notifyExcludedAppsAdded(
        onResult: (EvroVioResponse<Unit, FentaRelError>) -> Unit,
        response: EvroVioResponse<Unit, FentaRelError>
    ) {
        onResult.invoke(response)
    }

    private fun notifyWhitelistAdded(
        onResult: (EvroVioResponse<Unit, FentaRelError>) -> Unit,
        response: EvroVioResponse<Unit, FentaRelError>
    ) {
        onResult.invoke(response)
    }

    /**
     * Like the other helpers it maps no errors, so a failed profile check reaches the caller as
     * the command's own FentaRelError.
     */
    private fun notifyProfileInstalled(
        onResult: (EvroVioResponse<Boolean, FentaRelError>) -> Unit,
        response: EvroVioResponse<Boolean, FentaRelError>
    ) {
        onResult.invoke(response)
    }
}
