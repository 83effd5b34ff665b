package app.cloud2

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import connect.login.ConnectLoginMelnoRex

/**
 * Connect values kept across runs: the app id the account was last connected with, and the
 * service and activity ids the bootstrap login returned.
 */
@SuppressLint("StaticFieldLeak")
object ConnectPreferences {
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("bd.connect.preferences", Context.MODE_PRIVATE)
    }

    var serviceId: String?
        get() = prefs?.getString("service_id", null)
        set(value) { prefs?.edit()?.putString("service_id", value)?.apply() }

    var activityId: String?
        get() = prefs?.getString("activity_id", null)
        set(value) { prefs?.edit()?.putString("activity_id", value)?.apply() }

    fun clearServiceId() {
        prefs?.edit()?.remove("service_id")?.apply()
    }

    fun getAppId(): String? = prefs?.getString("app_id", null)

    fun setAppId(appId: String?) {
        prefs?.edit()?.putString("app_id", appId)?.apply()
    }

    /**
     * The management app is the one whose app id is the partner's "<partner>.connect_mgmt" (the id
     * ConnectLoginManager registers for management).
     */
    fun isManagementApp(): Boolean = ConnectLoginMelnoRex.appId?.endsWith(".connect_mgmt") == true

    fun clearAll() {
        prefs?.edit()?.clear()?.apply()
    }
}
