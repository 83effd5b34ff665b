package anomaly

import android.content.Context
import android.content.SharedPreferences
import com.lantavia.evrovio.sdk.core.EvroVioProvider

/**
 * The user's on/off choice for App Anomaly, kept apart from the subscription state so that a
 * feature granted again comes back as the user left it. Off until enabled.
 */
object FeatureToggle {
    private const val KEY_IS_ON = "IS_FEATURE_ON"

    private val prefs: SharedPreferences
        get() = EvroVioProvider.context.getSharedPreferences("APP_ANOMALY_MODULE_SETTINGS", Context.MODE_PRIVATE)

    fun isOn(): Boolean = prefs.getBoolean(KEY_IS_ON, false)

    fun setOn(on: Boolean) {
        prefs.edit().putBoolean(KEY_IS_ON, on).apply()
    }

    /**
     * Forgets the stored choice, so isOn answers false again.
     */
    fun reset() {
        prefs.edit().remove(KEY_IS_ON).apply()
    }
}
