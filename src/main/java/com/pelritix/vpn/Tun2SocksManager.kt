package com.pelritix.vpn

import android.os.ParcelFileDescriptor
import ca.quavinor.Tun2SocksJniLoader

/**
 * Runs the native tun2socks over the VPN's TUN device toward a local SOCKS front.
 *
 * [Tun2SocksJniLoader.runTun2Socks] blocks for the whole session, so it runs on its own
 * thread; [stop] ends it with [Tun2SocksJniLoader.terminateTun2Socks].
 */
object Tun2SocksManager {
    /** tun2socks' own address on the TUN's subnet (the VPN's router). */
    private const val ROUTER_ADDRESS = "10.0.0.2"
    private const val NETMASK = "255.255.255.0"

    /** The udpgw pseudo-destination NanaProSocksFront and LanternSocksFront take; DnsProSocksFront's. */
    private const val UDPGW_FRONT = "100.100.100.201:7300"
    private const val UDPGW_DNSPRO = "0.0.0.0:7300"

    @Volatile private var thread: Thread? = null

    val isRunning: Boolean get() = thread?.isAlive == true

    /** Starts tun2socks on [fd] toward 127.0.0.1:[socksPort]; a running one is stopped first. */
    @Synchronized
    fun start(fd: ParcelFileDescriptor, socksPort: Int, dnsOnly: Boolean, mtu: Int): Boolean {
        if (isRunning) stop()
        val udpgw = if (socksPort == DnsProSocksFront.LISTEN_PORT) UDPGW_DNSPRO else UDPGW_FRONT
        val tunFd = try { fd.fd } catch (e: Exception) {
            ConnectionLog.record("Tun2Socks: TUN descriptor unusable: ${e.message}")
            return false
        }
        val t = Thread({
            try {
                Tun2SocksJniLoader.runTun2Socks(
                    tunFd, mtu, ROUTER_ADDRESS, NETMASK, "127.0.0.1:$socksPort", udpgw,
                    if (dnsOnly) "1" else "0", 0, 0,
                )
            } catch (t: Throwable) {
                ConnectionLog.record("Tun2Socks ended: ${t.message}")
            }
        }, "tun2socks").apply { isDaemon = true }
        thread = t
        t.start()
        ConnectionLog.record("Tun2Socks started: fd=$tunFd mtu=$mtu → SOCKS 127.0.0.1:$socksPort udpgw=$udpgw dnsOnly=$dnsOnly")
        return true
    }

    /** Ends tun2socks and waits briefly for its thread. */
    @Synchronized
    fun stop() {
        val t = thread ?: return
        try { Tun2SocksJniLoader.terminateTun2Socks() } catch (_: Throwable) { }
        try { t.join(3000) } catch (_: InterruptedException) { }
        thread = null
        ConnectionLog.record("Tun2Socks stopped")
    }
}
