/*
 * Pairs an environment kind with its server URL, which is empty by default.
 */
package settings3

data class ServerEnvironment(
    val environment: EnvironmentType,
    val url: String = ""
)
