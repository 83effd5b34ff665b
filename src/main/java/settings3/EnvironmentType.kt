/*
 * Server environment kinds; NONE is the fallback AppSettings uses when nothing is stored.
 */
package settings3

enum class EnvironmentType {
    PRODUCTION,
    BETA,
    NONE
}
