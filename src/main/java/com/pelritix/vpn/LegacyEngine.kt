/*
 * Exposes Tun2SocksManager through the TunEngine interface, forwarding running state, start and
 * stop without holding state of its own.
 */
package com.pelritix.vpn

import android.os.ParcelFileDescriptor

/** Adapter: TunEngine backed by Tun2SocksManager. */
object LegacyEngine : TunEngine {
    override val label = "tun2socks"
    override val isRunning: Boolean get() = Tun2SocksManager.isRunning
    /**
     * Tun2SocksManager.start takes dnsOnly before mtu, so the arguments are reordered here.
     */
    override fun start(fd: ParcelFileDescriptor, socksPort: Int, mtu: Int, dnsOnly: Boolean): Boolean =
        Tun2SocksManager.start(fd, socksPort, dnsOnly, mtu)
    override fun stop() = Tun2SocksManager.stop()
}
