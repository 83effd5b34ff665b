package logging

/**
 * Log level of the network setup (`NetworkSetup.defaultLogLevel`).
 */
enum class LogLevel {
    DEFAULT
}
