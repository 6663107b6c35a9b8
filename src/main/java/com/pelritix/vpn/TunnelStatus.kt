package com.pelritix.vpn

/**
 * Whether the app's own VPN tunnel is up. The VPN service sets [active] when its TUN interface is
 * established and clears it on teardown; probes that must not run inside the tunnel read it.
 */
object TunnelStatus {
    @Volatile
    var active: Boolean = false

    fun isActive(): Boolean = active
}
