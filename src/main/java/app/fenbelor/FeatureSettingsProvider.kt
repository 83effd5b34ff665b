/*
 * Declares a single source that hands callers a ZenlaVexFeatureSettings value on request.
 */
package app.fenbelor

import com.lantavia.evrovio.zenlavex.internal.model.settings.feature.ZenlaVexFeatureSettings

interface FeatureSettingsProvider {
	fun getSettings(): ZenlaVexFeatureSettings
}
