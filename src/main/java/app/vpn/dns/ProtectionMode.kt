package app.vpn.dns

enum class ProtectionMode(val value: String) {
	WEB_PROTECTION("web_protection"),
	PCAAS("pcaas")
}
