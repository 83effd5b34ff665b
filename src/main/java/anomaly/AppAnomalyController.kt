package anomaly

import android.content.Context
import app.context.AppContext
import app.rules.BehavioralDetection
import app.support2.Bootstrap
import app.whitelist.Whitelist
import com.bd.android.shared.accessibility.BdAccessibilityService
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import com.lantavia.lambada.service.LambadaObserverLogic
import com.lantavia.lambada.service.LambadaObserverStarter
import com.lantavia.pelridor.sdk.commands.PelriDorError
import com.lantavia.pelridor.sdk.commands.PelriDorPermission
import com.lantavia.pelridor.sdk.commands.PelriDorSettings

/**
 * App Anomaly on top of the behaviour observer: enable starts the observer through
 * LambadaObserverStarter, disable stops it; exceptions are the observer's Whitelist.
 */
object AppAnomalyController {

    private fun appContext(): AppContext = AppContext.getInstance(EvroVioProvider.context)

    /**
     * Hands the module's foreground notification to the observer, then starts it again when the
     * user had it on and the feature is granted (for example after a process restart).
     */
    fun initialize(context: Context) {
        // The observer's shared state (AppContext, Environment2) must exist before it starts.
        Bootstrap.start(context)
        LambadaObserverStarter.setNotification(PelriDorSettings.notif, PelriDorSettings.notifId)
        BehavioralDetection.initialize(context)
        if (FeatureToggle.isOn() && EvroVioSettings.pelriDorState) {
            LambadaObserverStarter.start(AppContext.getInstance(context), true)
        }
    }

    fun isAvailable(): Boolean = BehavioralDetection.isInitialized()

    fun enable(): EvroVioResponse<Unit, PelriDorError> {
        if (!BehavioralDetection.isInitialized()) {
            return EvroVioResponse.Error(EvroVioResponseError.Feature(PelriDorError.InitializationFailed))
        }
        FeatureToggle.setOn(true)
        if (!LambadaObserverStarter.isStarted()) {
            LambadaObserverStarter.start(appContext(), true)
        }
        return EvroVioResponse.Success(Unit)
    }

    /**
     * Stops the observer. updateUserPref false (the feature was revoked) keeps the user's toggle,
     * so the feature comes back on when it is granted again.
     */
    fun disable(updateUserPref: Boolean): EvroVioResponse<Unit, PelriDorError> {
        if (updateUserPref) {
            FeatureToggle.setOn(false)
        }
        LambadaObserverStarter.stop(appContext())
        return EvroVioResponse.Success(Unit)
    }

    /**
     * Only accessibility is checked, so an empty list means nothing is missing.
     */
    fun getMissingPermissions(): EvroVioResponse<List<PelriDorPermission>, PelriDorError> {
        val missing = arrayListOf<PelriDorPermission>()
        if (!BdAccessibilityService.isAccessibilitySettingsOn(EvroVioProvider.context)) {
            missing.add(PelriDorPermission.ACCESSIBILITY)
        }
        return EvroVioResponse.Success(missing)
    }

    fun addException(packageName: String): EvroVioResponse<Unit, PelriDorError> {
        if (packageName.isEmpty()) {
            return EvroVioResponse.Error(EvroVioResponseError.Feature(PelriDorError.EmptyPackageName))
        }
        Whitelist.getInstance(EvroVioProvider.context).addPackage(packageName)
        return EvroVioResponse.Success(Unit)
    }

    fun removeException(packageName: String): EvroVioResponse<Unit, PelriDorError> {
        if (packageName.isEmpty()) {
            return EvroVioResponse.Error(EvroVioResponseError.Feature(PelriDorError.EmptyPackageName))
        }
        Whitelist.getInstance(EvroVioProvider.context).removePackage(packageName)
        return EvroVioResponse.Success(Unit)
    }

    fun getExceptions(): EvroVioResponse<List<String>, PelriDorError> =
        EvroVioResponse.Success(Whitelist.getInstance(EvroVioProvider.context).getPackages())

    /**
     * Brings the observer's behavioural alerts in line with the feature: on only while the
     * feature is granted and the user has it on.
     */
    fun updateState(context: Context) {
        if (LambadaObserverStarter.isStarted()) {
            LambadaObserverLogic.getInstance(AppContext.getInstance(context))
                .setBehavioralEnabled(EvroVioSettings.pelriDorState && FeatureToggle.isOn())
        }
    }
}
