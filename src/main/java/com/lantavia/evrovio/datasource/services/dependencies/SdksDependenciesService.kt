/*
 * Provides a fixed mapping from SDK artifact coordinates to source-directory names, parsed from
 * one embedded string. The string and the resulting map are both logged, and entries whose
 * artifact or directory is empty are dropped.
 */
package com.lantavia.evrovio.datasource.services.dependencies

import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

object SdksDependenciesService {

    /**
     * Builds a new map on every call. Both toMap and filter keep the entries in the order they
     * appear in the string.
     */
    fun getSdksDependencies(): Map<String, String> {
        val mapAsString: String = "com.lantavia.sdk:AntitheftSDK;antitheft,com.lantavia.sdk:FentaRelDNSSDK;fentarel,com.lantavia.sdk:AccountPrivacySDK;accountprivacy,com.lantavia.sdk:ZenlaVexSDK;zenlavex,com.lantavia.sdk:ScanSDK-mlEvrovioRelease;scan,com.lantavia.sdk:AppLockSDK;applock,com.lantavia.sdk:PelriDorSDK;pelridor,com.lantavia.sdk:BelbeDexSDK;belbedex"
        DebugLogger.i(
            PLUGIN_TAG,
            "getSdksDependencies Build Config SDKs dependencies and srcDir mapAsString: $mapAsString"
        )

        // Each comma-separated entry is "artifact;srcDir". For example,
        // "com.lantavia.sdk:ScanSDK-mlEvrovioRelease;scan" maps to "scan". An entry without ";"
        // throws, and a repeated artifact keeps its last srcDir.
        val activeDependencies: Map<String, String> =
            mapAsString.split(",").map { entry ->
                val pair = entry.split(";").map { it.trim() }
                // Both sides are trimmed, so "a ; b" becomes "a" to "b". Any parts after a second
                // ";" are ignored.
                pair[0] to pair[1] // module name to src dir
            }.toMap()

        // Removes entries such as ";scan", where one side is empty after trimming.
        return activeDependencies
            .filter { (dependency, srcDir) ->
                dependency.isNotEmpty() && srcDir.isNotEmpty()
            }.also { filtered ->
                DebugLogger.i(
                    PLUGIN_TAG,
                    "getSdksDependencies SDKs active dependencies Map: $filtered"
                )
            }
    }
}
