package offline

import android.content.Context
import android.content.Intent
import com.lantavia.evrovio.background_service.start_manager.OfflineStartManager

/**
 * The steps of a boot (offline) start of the background service, in the order the service runs
 * them: take the last start intent, prepare, init the service, start, then the analytics (Karma).
 */
class BootInitializer(private val offlineStartManager: OfflineStartManager) {

    private var isLastServiceStartIntentCleared = false

    /** The start intent of the last app start, rebuilt from the stored settings; null once cleared. */
    fun getLastServiceStartIntent(): Intent? =
        if (isLastServiceStartIntentCleared) null else offlineStartManager.getStartIntent()

    /** Hands the last start intent out only once per service run. */
    fun clearLastServiceStartIntent() {
        isLastServiceStartIntentCleared = true
    }

    /** Restores the activity class the app last started the service with. */
    fun prepareOfflineMode() {
        offlineStartManager.startService()
    }

    /**
     * Replays the saved initializeAndroid call, then re-applies every feature's saved settings,
     * in the order the app sends them.
     */
    suspend fun startOfflineMode() {
        offlineStartManager.initializeSdk()
        offlineStartManager.restoreLastAppServiceStartFeaturesSettings()
    }

    /** Inits Karma analytics and its collection setting. */
    suspend fun prepareOfflineEngagement(context: Context) {
        offlineStartManager.initializeKarmaSdk(context)
    }
}
