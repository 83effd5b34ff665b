/*
 * Declares a read-only source of FentaRelFeatureSettings for implementers to supply.
 */
package settings2

import com.lantavia.evrovio.fentarel.internal.model.settings.feature.FentaRelFeatureSettings

internal interface FeatureSettingsProvider {
    val settings : FentaRelFeatureSettings
}
