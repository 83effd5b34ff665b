package logging

import app.diagnostics.SdkLogger

/**
 * Lambda-message form of SdkLogger: `SdkLog.info(tag) { "text" }`. Follows SdkLogger's switch.
 */
internal object SdkLog {
    inline fun info(tag: String, message: () -> String) = SdkLogger.info(tag, message())

    inline fun error(tag: String, message: () -> String) = SdkLogger.error(tag, message())
}
