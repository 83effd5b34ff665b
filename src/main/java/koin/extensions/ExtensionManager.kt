/*
 * Holds extensions keyed by string and releases each one on request.
 */
package koin.extensions

import koin.core.Koin

class ExtensionManager (val _koin: Koin) {
    val extensions = HashMap<String, Extension>()
    fun releaseExtensions() :Unit {
        for (extension in extensions.values) extension.release()
    }
}
