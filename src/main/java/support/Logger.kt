package support

import app.diagnostics.SdkLogger

/**
 * Tagged logger for the SDK's cloud, JWT and circuit-breaker code. It writes through SdkLogger,
 * so it follows SdkLogger's switch: nothing is logged until SdkLogger.configure enables it.
 */
internal object Logger {
    fun debug(tag: String, message: String) = SdkLogger.debug(tag, message)

    fun log(tag: String, message: String) = SdkLogger.debug(tag, message)

    fun info(tag: String, message: String) = SdkLogger.info(tag, message)

    fun warn(tag: String, message: String) = SdkLogger.warn(tag, message)

    fun warning(tag: String, message: String) = SdkLogger.warn(tag, message)

    fun e(tag: String, message: String) = SdkLogger.error(tag, message)

    fun error(tag: String, message: String) = SdkLogger.error(tag, message)

    fun logError(tag: String, message: String) = SdkLogger.error(tag, message)
}
