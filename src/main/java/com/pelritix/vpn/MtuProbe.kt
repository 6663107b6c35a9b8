package com.pelritix.vpn

import android.content.Context
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import kotlin.random.Random

/**
 * Measures the path MTU to a public resolver: DNS queries padded (EDNS0 padding) to a given
 * datagram size are sent, and the largest size still answered, up to the MTU of the physical
 * interface, is the path MTU. Not thread-safe; [MtuAutoScan] runs one at a time.
 */
object MtuProbe {
    /** The resolver the probes go to; the "settings" key mtu_probe_resolver overrides it. */
    private const val PROBE_RESOLVER = "1.1.1.1:53"
    private const val WAIT_MS = 800
    /** IPv4 and UDP headers. */
    private const val HEADERS = 28

    /** [inner] is the TUN MTU for the client, null when not even the smallest probe came back. */
    class Result(val inner: Int?, val outerPathMtu: Int?, val probes: Int)

    fun measure(c: Context, method: MtuConfig.Method): Result {
        val target = c.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("mtu_probe_resolver", PROBE_RESOLVER) ?: PROBE_RESOLVER
        val addr = InetSocketAddress(InetAddress.getByName(target.substringBeforeLast(':')),
            target.substringAfterLast(':').toIntOrNull() ?: 53)
        var probes = 0
        DatagramSocket().use { s ->
            s.soTimeout = WAIT_MS
            fun passes(size: Int): Boolean { probes++; return answered(s, addr, size - HEADERS) }
            var lo = MtuConfig.PATH_MIN
            if (!passes(lo)) return Result(null, null, probes)
            var hi = linkMtu()
            // Binary search for the largest size that comes back: lo passes, anything over hi is out.
            if (passes(hi)) lo = hi
            while (hi - lo > 1) {
                val mid = (lo + hi) / 2
                if (passes(mid)) lo = mid else hi = mid
            }
            val inner = (lo - method.overhead).coerceIn(MtuConfig.PATH_MIN, MtuConfig.INNER_MAX)
            return Result(inner, lo, probes)
        }
    }

    /** MTU of the best-ranked physical interface that is up; 1500 when none is found. */
    private fun linkMtu(): Int {
        val rank = { name: String ->
            when {
                name.startsWith("wlan") -> 0
                name.startsWith("eth") -> 1
                name.startsWith("rmnet") || name.startsWith("ccmni") -> 2
                name.startsWith("tun") || name.startsWith("ppp") -> 9
                else -> 5
            }
        }
        val best = runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback && !it.isVirtual && it.mtu > 0 }
                .sortedWith(InterfaceRankComparator(rank))
                .firstOrNull()?.mtu
        }.getOrNull()
        return (best ?: 1500).coerceIn(MtuConfig.PATH_MIN + 1, 9000)
    }

    /** One padded A query of [payload] bytes; true when the reply with its id comes back in time. */
    private fun answered(s: DatagramSocket, to: InetSocketAddress, payload: Int): Boolean {
        val id = Random.nextInt(65536)
        val q = query(id, payload)
        s.send(DatagramPacket(q, q.size, to))
        val buf = ByteArray(4096)
        val deadline = System.currentTimeMillis() + WAIT_MS
        while (System.currentTimeMillis() < deadline) {
            val p = DatagramPacket(buf, buf.size)
            try { s.receive(p) } catch (_: SocketTimeoutException) { return false }
            if (p.length >= 12 && ((buf[0].toInt() and 0xFF) shl 8 or (buf[1].toInt() and 0xFF)) == id) return true
        }
        return false
    }

    /** A query for "." with an OPT record whose padding option fills it to [payload] bytes. */
    private fun query(id: Int, payload: Int): ByteArray {
        val head = byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 1,
            0, 0, 1, 0, 1) // root name, A, IN
        // OPT: root, type 41, udp size 4096, ext rcode/flags 0, rdlen, then option 12 (padding).
        val pad = (payload - head.size - 11 - 4).coerceAtLeast(0)
        val opt = byteArrayOf(0, 0, 41, 0x10, 0, 0, 0, 0, 0, ((pad + 4) shr 8).toByte(), (pad + 4).toByte(),
            0, 12, (pad shr 8).toByte(), pad.toByte())
        return head + opt + ByteArray(pad)
    }
}
