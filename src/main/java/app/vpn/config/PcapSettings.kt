package app.vpn.config

/**
 * Packet capture setting handed to the tunnel (Tunnel.setPcap).
 */
object PcapSettings {
    enum class Mode(private val path: String) {
        /** No packet capture: the tunnel gets an empty capture path. */
        DEFAULT("");

        fun value(): String = path
    }
}
