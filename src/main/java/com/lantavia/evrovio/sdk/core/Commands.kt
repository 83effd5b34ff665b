/*
 * Base type for SDK commands: subclasses override features, moduleState, execute and
 * sendCallbackError, and use the shared helpers to check features and log results. hasFeatures
 * checks the declared features against FeaturesManager.cachedFeatures. log turns an
 * EvroVioResponse into a short summary for SdkLogger. For errors it also writes a longer message
 * with a stack trace to the file log and to the module state. getCommandName supplies the tag and
 * the name used in every one of these log lines.
 */
package com.lantavia.evrovio.sdk.core

import com.bd.android.shared.logging.ErrorLogging
import com.bd.android.shared.logging.FileLogging
import app.diagnostics.SdkLogger

open class Commands(val internetRequired: Boolean = false, val requiresSubscription: Boolean = true) {
    open val features: List<String>
        get() = listOf()

    open val moduleState: ModuleState?
        get() = null

    /**
     * Passes when any single required feature is cached, not only when all are; e.g. features [a,
     * b] with cached [b] returns true.
     */
    fun hasFeatures(): Boolean {
        val requiredFeatures = this.features
        if (requiredFeatures.isEmpty()) {
            return true // no features required
        }

        val cachedFeatures = FeaturesManager.cachedFeatures

        requiredFeatures.forEach {
            if (cachedFeatures.contains(it)) {
                return true
            }
        }
        return false // required features not found in the cached features
    }

    open fun execute() {}

    open fun isModuleSet(): Boolean = false

    fun log(
        result: EvroVioResponse<Any?, EvroVioError>, shouldLogToFile: Boolean = true, extraLog: String? = null
    ) {
        val commandName = getCommandName()
        // Each error branch builds a detailed message and sends it, with a stack trace, to the
        // file log and to moduleState; the trailing let then swaps it for a short summary that
        // becomes logResult.
        val logResult = when (result) {
            is EvroVioResponse.Error -> {
                when (val error = result.error) {
                    is EvroVioResponseError.Feature -> "Command: $commandName executed with FeatureError: ${error.error::class.java.simpleName}".also {
                        // The file log gets FileLogging's trace, while moduleState gets
                        // ErrorLogging's trace; with a null moduleState only the file write
                        // happens.
                        logCallbackToFile("$it and stacktrace:\n${FileLogging.getLogTrace()}", shouldLogToFile, extraLog)
                        moduleState?.logError("$it and stacktrace:\n${ErrorLogging.getLogTrace()}")
                    }
                    .let { "Feature Error:${error.error::class.java.simpleName}" }

                    is EvroVioResponseError.Server -> "Command: $commandName executed with ServerError: ${error.error.message}".also {
                        logCallbackToFile("$it and stacktrace:\n${FileLogging.getLogTrace()}", shouldLogToFile, extraLog)
                        moduleState?.logError("$it and stacktrace:\n${ErrorLogging.getLogTrace()}")
                    }
                    .let { "Server Error:${error.error.message}" }

                    is EvroVioResponseError.Http -> "Command: $commandName executed with ServerError: ${error.message}".also {
                        logCallbackToFile("$it and stacktrace:\n${FileLogging.getLogTrace()}", shouldLogToFile, extraLog)
                        moduleState?.logError("$it and stacktrace:\n${ErrorLogging.getLogTrace()}")
                    }
                    .let { "HTTP Error:${error.code}" }

                    is EvroVioResponseError.InvalidConfiguration -> "Command: $commandName executed with InvalidConfiguration: ${error.message}".also {
                        logCallbackToFile("$it and stacktrace:\n${FileLogging.getLogTrace()}", shouldLogToFile, extraLog)
                        moduleState?.logError("$it and stacktrace:\n${ErrorLogging.getLogTrace()}")
                    }
                    .let { "Invalid Configuration:${error.parameter}" }

                    else -> {
                        "Command: $commandName executed with ERROR: ${result.error.message}".also {
                            logCallbackToFile("$it and stacktrace:\n${FileLogging.getLogTrace()}", shouldLogToFile, extraLog)
                            moduleState?.logError("$it and stacktrace:\n${ErrorLogging.getLogTrace()}")
                        }

                        // Error kinds not matched above keep only the raw error message as their
                        // summary.
                        result.error.message
                    }
                }
            }
            is EvroVioResponse.Success -> {
                "Command:$commandName executed with SUCCESS".also {
                    // A success is written to the file without a stack trace and never reaches
                    // moduleState.
                    logCallbackToFile(it, shouldLogToFile, extraLog)
                }
                // Arrays are printed by content and Unit gives plain Success; anything else, null
                // included, uses its string form, e.g. Success:null.
                when (val resultSuccess = result.response) {
                    is Array<*> -> "Success:${resultSuccess.contentToString()}"
                    !is Unit -> "Success:${result.response}"
                    else -> "Success"
                }
            }
        }
        // Always runs for both outcomes, tagged with the command name.
        SdkLogger.debugWithTag(commandName, "Command:$commandName executed with result:$logResult")

    }

    private fun logCallbackToFile(
        message: String, shouldLog: Boolean, extraLog: String? = null
    ) {
        // With shouldLog false nothing is written, extraLog included.
        if (shouldLog) {
            // extraLog is appended after a colon, e.g. message:extra.
            if (extraLog != null) {
                FileLogging.logToFile("$message:$extraLog")
            } else {
                FileLogging.logToFile(message)
            }
        }
    }

    /**
     * Returns the command name to be used in logger
     */
    fun getCommandName(): String {
        // The direct superclass is the group, so a class Login extending Account gives
        // Account.Login, and a direct subclass of Commands gives Commands.Login.
        val groupName = this.javaClass.superclass.simpleName
        return "$groupName.${this::class.java.simpleName}"
    }

    /*
        Does nothing by default; subclasses may override it
        to report the given error.
     */
    open fun sendCallbackError(error: EvroVioResponseError<out EvroVioError>) {}
}
