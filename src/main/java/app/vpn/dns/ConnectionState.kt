/*
 * Lists connection states, each paired with a lowercase string value.
 */
package app.vpn.dns

enum class ConnectionState(val value: String) {
	CLOSED("closed"),
	PAUSED("paused")
}
