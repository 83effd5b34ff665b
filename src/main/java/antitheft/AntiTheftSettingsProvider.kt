/*
 * Supplies the current anti-theft feature settings to callers that need them.
 */
package antitheft

import com.lantavia.evrovio.antitheft.internal.model.settings.feature.AntiTheftFeatureSettings

public interface AntiTheftSettingsProvider {
    public fun getSettings(): AntiTheftFeatureSettings
}
