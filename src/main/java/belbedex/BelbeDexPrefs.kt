package belbedex

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import app.telvidor.ProtectionType
import app.telvidor.SettingState
import app.diagnostics.SdkLogger
import app.tormedor.ZenlaVexHelper
import com.lantavia.belbedex.sdk.commands.CHAT_PROTECTION
import com.lantavia.belbedex.sdk.commands.CommandsHandlerImpl
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import app.telvidor.ProtectionSettings

internal object BelbeDexPrefs {
    private const val TAG = "CHAT_PROTECTION"
    private const val BD_SETTINGS = "LANTAVIA_SETTINGS"
    private const val PREF_CHAT_PROTECTION_LAST_STATE = "PREF_CHAT_PROTECTION_LAST_STATE_ENABLED"
    private const val PREF_IS_FEATURE_ON = "IS_FEATURE_ON"
    private const val PREF_CHAT_PROTECTION_STATUS = "PREF_CHAT_SCAN_STATUS"

    /**
     * Opened when the object is first used, so EvroVioProvider.context must already be set by then.
     */
    val prefs: SharedPreferences = EvroVioProvider.context.getSharedPreferences(
        "CHAT_PROTECTION_MODULE_SETTINGS",
        Context.MODE_PRIVATE
    )

    /**
     * Clears only this module's file; the key in LANTAVIA_SETTINGS is left untouched.
     */
    @SuppressLint("CommitPrefEdits")
    fun clearPreferences() {
        val editor = prefs.edit()
        editor.clear()
        editor.apply()
    }

    /**
     * Every call both pushes the state to the ZenlaVex SDK and persists it here.
     */
    fun setProtectionStatus(status: Boolean) {
        SdkLogger.debug(TAG, "setBelbeDexStatus: $status")
        ZenlaVexHelper.registerCallback(EvroVioProvider.context,ProtectionSettings().setState(ProtectionType.CHAT_PROTECTION, if (status) SettingState.ENABLED else SettingState.DISABLED))

        val editor = prefs.edit()
        editor.putBoolean(PREF_CHAT_PROTECTION_STATUS, status)
        editor.apply()
    }

    /**
     * Order of precedence: any legacy key in LANTAVIA_SETTINGS enables protection, then
     * IS_FEATURE_ON is carried over, else the saved status is returned (false if never set). Each
     * legacy key is removed after it is read, so each migration runs once.
     */
    fun migrateLegacyState(): Boolean {
        val bdSharedPrefs =
            EvroVioProvider.context.getSharedPreferences(BD_SETTINGS, Context.MODE_PRIVATE)
        return if (bdSharedPrefs != null && bdSharedPrefs.contains(PREF_CHAT_PROTECTION_LAST_STATE)) {
            val cpEnabled = bdSharedPrefs.getBoolean(PREF_CHAT_PROTECTION_LAST_STATE, false)
            SdkLogger.debug(
                TAG,
                "find belbeDexLastState sharedPrefs enabled in BMS: $cpEnabled"
            )
            val bdEditor = bdSharedPrefs.edit()
            bdEditor.remove(PREF_CHAT_PROTECTION_LAST_STATE)
            bdEditor.apply()
            SdkLogger.debug(
                TAG,
                "remove belbeDexLastState sharedPrefs in BMS: $cpEnabled"
            )
            // Besides saving the status, this also sends a start command through the command
            // handler.
            CommandsHandlerImpl.sendBelbeDexCommand(
                CHAT_PROTECTION.CMD_START { }
            )
            setProtectionStatus(true)
            true
        } else {
            if (prefs.contains(PREF_IS_FEATURE_ON)) {
                val enabled = prefs.getBoolean(PREF_IS_FEATURE_ON, false)
                val editor = prefs.edit()
                editor.remove(PREF_IS_FEATURE_ON)
                editor.apply()
                setProtectionStatus(enabled)
                enabled
            } else {
                prefs.getBoolean(PREF_CHAT_PROTECTION_STATUS, false)
            }
        }
    }
}
