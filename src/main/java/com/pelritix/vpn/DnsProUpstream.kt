package com.pelritix.vpn

import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The far side of the DNS tunnel as the local front sees it: connections to host:port opened
 * through the core's loopback port, by SOCKS5 ([SocksUpstream]) or SSH ([SshUpstream]).
 */
interface DnsProUpstream {
    /** A stream to [host]:[port] through the tunnel, or null when it cannot be opened. */
    fun open(host: String, port: Int): Conn?
    /** True once connections really pass through the server. */
    fun validate(): Boolean
    /** True when the server answers through the tunnel within [timeoutMs]. */
    fun probe(timeoutMs: Int): Boolean

    /** Extra state for the front's log line. */
    val diag: String get() = ""
    /** Typical time an open takes, in ms; 0 = unknown. */
    val paceMs: Long get() = 0L
    /** False while the session to the server is down. */
    val sessionReady: Boolean get() = true
    /** Why connecting can never work without a config change, or null. */
    val fatalError: String? get() = null
    /** Drops the session so the next open starts a fresh one. */
    fun reset() {}
    fun close() = reset()

    /** One open stream; [close] runs [onClose] once, however often it is called. */
    class Conn(val input: InputStream, val output: OutputStream, private val onClose: () -> Unit) {
        private val closed = AtomicBoolean(false)
        fun close() {
            if (closed.compareAndSet(false, true)) runCatching { onClose() }
        }
    }

    companion object {
        /** Hosts a working tunnel reaches; [validate] needs one of them. */
        val VALIDATE_TARGETS = listOf("1.1.1.1" to 80, "8.8.8.8" to 80)
    }
}
