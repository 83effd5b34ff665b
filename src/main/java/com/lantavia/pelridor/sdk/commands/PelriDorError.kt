package com.lantavia.pelridor.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioError

/**
 * PelriDor error definitions
 */
sealed class PelriDorError : EvroVioError() {
    /**
     * App Anomaly is not initialized
     */
    object InitializationFailed : PelriDorError()

    /**
     * Missing Accessibility permissions
     */
    object MissingAccessibilityPermission : PelriDorError()

    /**
     * Empty package name
     */
    object EmptyPackageName : PelriDorError()
}
