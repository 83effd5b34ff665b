/*
 * Supplies the BelbeDex feature settings through a single getter.
 */
package app.belbedex

import com.lantavia.evrovio.belbedex.internal.model.settings.feature.BelbeDexFeatureSettings

interface BelbeDexSettingsSource {

    fun getSettings(): BelbeDexFeatureSettings
}
