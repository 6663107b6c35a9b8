package com.pelritix.vpn

import android.os.ParcelFileDescriptor

/** The engine that carries the VPN's TUN device to a local SOCKS front. */
interface TunEngine {
    /** Short name for logs. */
    val label: String

    val isRunning: Boolean

    /**
     * Starts carrying the TUN behind [fd] to the SOCKS front on 127.0.0.1:[socksPort];
     * [dnsOnly] hands only DNS to the front's udpgw. True when it started.
     */
    fun start(fd: ParcelFileDescriptor, socksPort: Int, mtu: Int, dnsOnly: Boolean): Boolean

    fun stop()
}
