/*
 * Lists tunnel filter modes, each with a numeric code; NONE is 0.
 */
package app.vpn.dns

enum class FilterMode(val mode: Long) {
    FILTER_ANDROID9_ABOVE(1),
    SINK(2),
    FILTER_ANDROID8_BELOW(3),
    NONE(0)
}
