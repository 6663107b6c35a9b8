/*
 * Checks a local SOCKS port by opening a SOCKS connection through it to a fixed HTTP host on port
 * 80, sending a plain GET and judging the status code. measure drives every probe: it fixes one
 * deadline, and each socket timeout set in request takes whatever time is left of it. request
 * returns a Conn whose status reads the headers and whose drain counts the body bytes.
 */
package com.pelritix.vpn

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Checks a local SOCKS listener (a racing node or the live tunnel) with a real HTTP request
 * through it, timing the SOCKS connect and the first response byte. The smart-split routing sends
 * [RULE_HOSTS] on [RULE_PORTS] through the node, so a probe always measures the node and never
 * the direct path.
 */
object NanaProProbe {
    private const val CHECK_HOST = "cp.cloudflare.com"
    private const val CHECK_PATH = "/generate_204"
    private const val SPEED_HOST = "speed.cloudflare.com"
    private const val SPEED_BYTES = 1_000_000

    val RULE_HOSTS = listOf(CHECK_HOST, SPEED_HOST)
    const val RULE_PORTS = "80"

    class Result(val ok: Boolean, val connectMs: Int, val ttfbMs: Int, val kbps: Int, val detail: String = "")

    fun check(socksPort: Int, timeoutMs: Int): Boolean = measure(socksPort, timeoutMs).ok

    /** The check with the reason when it fails: "ok", "socks", "http 503", "timeout"… */
    fun checkDetailed(port: Int, timeoutMs: Int): Pair<Boolean, String> {
        val r = measure(port, timeoutMs)
        return r.ok to r.detail
    }

    /**
     * One request through 127.0.0.1:[socksPort]: an HTTP 204/200 counts as ok. With
     * [withThroughput] it then downloads [SPEED_BYTES] and reports kbps.
     */
    fun measure(socksPort: Int, timeoutMs: Int, withThroughput: Boolean = false): Result {
        val start = System.nanoTime()
        // One deadline covers both requests, so the throughput download only gets the time the
        // check left over, and a timeout there fails the whole result.
        val deadline = start + timeoutMs * 1_000_000L
        // Clamped to 1 because a Socket timeout of 0 means wait forever; 2999.6 ms into a 3000 ms
        // budget the integer rest is 0.
        fun left() = ((deadline - System.nanoTime()) / 1_000_000L).toInt().coerceAtLeast(1)
        return try {
            val connectMs: Int
            val ttfbMs: Int
            request(socksPort, CHECK_HOST, CHECK_PATH, ::left).use { conn ->
                connectMs = conn.connectMs
                val status = conn.status()
                // Counted from start, so it includes the handshake: a 40 ms connect plus 60 ms
                // waiting for headers gives 100.
                ttfbMs = ((System.nanoTime() - start) / 1_000_000L).toInt()
                if (status != 204 && status != 200) return Result(false, connectMs, ttfbMs, 0, "http $status")
            }
            var kbps = 0
            if (withThroughput) {
                val t0 = System.nanoTime()
                request(socksPort, SPEED_HOST, "/__down?bytes=$SPEED_BYTES", ::left).use { conn ->
                    if (conn.status() == 200) {
                        val got = conn.drain()
                        val ms = ((System.nanoTime() - t0) / 1_000_000L).coerceAtLeast(1)
                        // Bits per millisecond equal kilobits per second: 1,000,000 bytes in 2000
                        // ms give 8,000,000 / 2000 = 4000.
                        kbps = (got * 8 / ms).toInt()
                    }
                }
            }
            Result(true, connectMs, ttfbMs, kbps, "ok")
        } catch (e: java.net.SocketTimeoutException) {
            // SocketTimeoutException is an IOException, so this catch must stay first or timeouts
            // would report the exception message instead.
            Result(false, 0, 0, 0, "timeout")
        } catch (e: IOException) {
            Result(false, 0, 0, 0, e.message ?: e.javaClass.simpleName)
        }
    }

    private class Conn(val socket: Socket, val connectMs: Int) : java.io.Closeable {
        /** Reads the status line and headers; returns the status code. */
        fun status(): Int {
            val head = StringBuilder()
            val input = socket.getInputStream()
            while (!head.endsWith("\r\n\r\n")) {
                // Reads one byte at a time so nothing past the blank line is consumed and drain
                // still sees the whole body.
                val b = input.read()
                if (b < 0) throw IOException("closed")
                head.append(b.toChar())
                if (head.length > 16_384) throw IOException("header too long")
            }
            return head.toString().substringAfter(' ').take(3).toIntOrNull() ?: throw IOException("bad status")
        }

        fun drain(): Long {
            val buf = ByteArray(16_384)
            var total = 0L
            val input = socket.getInputStream()
            while (true) {
                val n = input.read(buf)
                if (n < 0) return total
                total += n
            }
        }

        override fun close() = socket.close()
    }

    private fun request(socksPort: Int, host: String, path: String, left: () -> Int): Conn {
        val t0 = System.nanoTime()
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress("127.0.0.1", socksPort), left())
            socket.soTimeout = left()
            val out = socket.getOutputStream()
            val input = socket.getInputStream()
            out.write(SmartSocksWire.greet())
            out.flush()
            val method = SmartSocksWire.readExact(input, 2) ?: throw IOException("socks")
            // The second byte of the reply is the method the proxy chose; anything but no
            // authentication ends the probe.
            if (method[1].toInt() != SmartSocksWire.METHOD_NONE) throw IOException("socks")
            out.write(SmartSocksWire.requestConnect(host, 80))
            out.flush()
            if (SmartSocksWire.readReply(input) != SmartSocksWire.REP_SUCCESS) throw IOException("socks")
            val connectMs = ((System.nanoTime() - t0) / 1_000_000L).toInt()
            socket.soTimeout = left()
            // Connection: close makes the server end the stream after the body, which is what lets
            // drain stop at end of input.
            out.write("GET $path HTTP/1.1\r\nHost: $host\r\nUser-Agent: Mozilla/5.0\r\nConnection: close\r\n\r\n".toByteArray())
            out.flush()
            return Conn(socket, connectMs)
        } catch (e: IOException) {
            // Closed here because on failure the caller never gets a Conn to close.
            socket.close()
            throw e
        }
    }
}
