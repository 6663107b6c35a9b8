package com.pelritix.vpn

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import kotlin.random.Random

/**
 * Checks one resolver for the DNS tunnel with real queries over UDP: does a TXT query for a
 * name under the tunnel domain come back, how fast, and how long a query name does it still
 * carry. Probe names are hex labels, which never decode as a tunnel packet, so they disturb no
 * session on the server.
 */
object DnsProResolverScanner {

    /** Query-name lengths tried after the first answer; the longest that passes is the qname. */
    private val QNAME_STEPS = listOf(100, 150, 200, 253)
    private const val TYPE_TXT = 16

    /** How many of the [total] checks passed. */
    class Checks(val passed: Int, val total: Int)

    /**
     * One resolver's outcome: round trip [ms] (-1 without an answer), longest [qname] carried,
     * the [checks] and, for a failure, its [error] code: "timeout", "unreachable", "servfail",
     * "refused", "rcode N", "mismatch" or "bad address".
     */
    class Result(val resolver: String, val ms: Int, val qname: Int, val checks: Checks, val error: String) {
        val ok: Boolean get() = error.isEmpty()
        /** What [ReasonGrouping] groups a scan's results by. */
        fun reason(): String = error.ifEmpty { "answered" }
    }

    /**
     * Checks [resolver] ("host[:port]", an IPv4 host) for [domain]. Two TXT queries measure the
     * round trip; with [deep], longer names up to [qnameCeiling] follow (six checks in all).
     */
    fun check(resolver: String, domain: String, timeoutMs: Int, deep: Boolean, qnameCeiling: Int = 253): Result {
        val host = resolver.substringBeforeLast(':', resolver)
        val port = resolver.substringAfterLast(':', "53").toIntOrNull() ?: 53
        val total = if (deep) 2 + QNAME_STEPS.size else 2
        if (!DnsProTuning.isIpv4(host) || port !in 1..65535) return Result(resolver, -1, 0, Checks(0, total), "bad address")
        val to = InetSocketAddress(InetAddress.getByName(host), port)
        return DatagramSocket().use { s ->
            s.soTimeout = timeoutMs
            s.connect(to)
            val times = ArrayList<Int>()
            var passed = 0
            var qname = 0
            for (i in 0 until 2) {
                val name = probeName(domain, 0)
                when (val r = ask(s, name, timeoutMs)) {
                    is Int -> { times += r; passed++; qname = maxOf(qname, name.length) }
                    is String -> if (times.isEmpty()) return@use Result(resolver, -1, 0, Checks(0, total), r)
                }
            }
            if (deep) {
                for (len in QNAME_STEPS) {
                    if (len > qnameCeiling || ask(s, probeName(domain, len), timeoutMs) !is Int) continue
                    passed++
                    qname = maxOf(qname, len)
                }
            }
            Result(resolver, times.average().toInt(), qname, Checks(passed, total), "")
        }
    }

    /** A random hex name under [domain], [length] characters long (short when 0). */
    private fun probeName(domain: String, length: Int): String {
        val room = (length - domain.length - 1).coerceAtLeast(8)
        val chars = StringBuilder()
        while (chars.length < room) {
            if (chars.isNotEmpty()) chars.append('.')
            val n = minOf(63, room - chars.length)
            repeat(n) { chars.append("0123456789abcdef"[Random.nextInt(16)]) }
        }
        // '0' is outside the base32 alphabet, so the name is never read as tunnel data.
        chars.setCharAt(0, '0')
        return chars.toString().trimEnd('.') + "." + domain
    }

    /** The round trip in ms for a TXT query of [name], or the failure code. */
    private fun ask(s: DatagramSocket, name: String, timeoutMs: Int): Any {
        val id = Random.nextInt(65536)
        val q = query(id, name)
        val t0 = System.nanoTime()
        val deadline = System.currentTimeMillis() + timeoutMs
        try {
            s.send(DatagramPacket(q, q.size))
            val buf = ByteArray(4096)
            while (System.currentTimeMillis() < deadline) {
                val p = DatagramPacket(buf, buf.size)
                s.receive(p)
                if (p.length < 12 || u16(buf, 0) != id || (buf[2].toInt() and 0x80) == 0) continue
                // The question must come back as asked (case may be randomized by the resolver).
                if (p.length < q.size || !buf.copyOfRange(12, q.size).toString(Charsets.ISO_8859_1)
                        .equals(q.copyOfRange(12, q.size).toString(Charsets.ISO_8859_1), ignoreCase = true)
                ) return "mismatch"
                return when (val rcode = buf[3].toInt() and 0x0F) {
                    0, 3 -> ((System.nanoTime() - t0) / 1_000_000).toInt().coerceAtLeast(1)
                    2 -> "servfail"
                    5 -> "refused"
                    else -> "rcode $rcode"
                }
            }
        } catch (_: SocketTimeoutException) {
        } catch (_: PortUnreachableException) {
            return "unreachable"
        }
        return "timeout"
    }

    private fun query(id: Int, name: String): ByteArray {
        val b = java.io.ByteArrayOutputStream()
        b.write(byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        for (label in name.split('.')) {
            b.write(label.length)
            b.write(label.toByteArray(Charsets.US_ASCII))
        }
        b.write(byteArrayOf(0, 0, TYPE_TXT.toByte(), 0, 1))
        return b.toByteArray()
    }

    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
}
