package unnamed

/**
 * Stand-in for the app's VPN. On a device it is an Android VpnService that the app runs when the
 * setting "vpn_managed" is on; that service is not in this tree and cannot run on the JVM, so this
 * keeps only whether the tunnel is up, for the diagnostics and for "Desligar VPN".
 */
object VpnState {
    @Volatile
    @JvmField
    var connected = false

    @JvmStatic
    fun isConnected(): Boolean = connected

    /** Brings the tunnel down (on a device: stops the service and waits for it). */
    @JvmStatic
    fun stop() {
        connected = false
    }
}
