/*
 * Lists protection states, including off and paused, each with a string value.
 */
package app.vpn.dns

enum class ProtectionState(val value: String) {
	OFF("off"),
	PAUSED("paused"),
	WEB_PROTECTION("web_protection"),
	PCAAS("pcaas")
}
