/*
 * Two-value tag for where number info comes from; PhoneNumberInfo defaults to SOURCE_LOCAL.
 */
package app.contact2

enum class NumberSource {
    SOURCE_LOCAL,
    SOURCE_CLOUD
}
