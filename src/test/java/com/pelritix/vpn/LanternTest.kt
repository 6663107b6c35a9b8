/*
 * Runs Lantern mode over the daemon binary from stubs/bin with the Internet helper as origin. HTTP
 * goes through a SOCKS CONNECT, and DNS goes through a SOCKS UDP ASSOCIATE that the front answers
 * over TCP through the daemon. The file also defines two DNS helpers shared with DnsProTest:
 * dnsQuery builds a query and assertDnsAnswer checks a reply.
 */
package com.pelritix.vpn

import com.pelritix.stubs.Internet
import com.pelritix.stubs.MiniSocks
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Lantern mode over the daemon stand-in. */
@RunWith(RobolectricTestRunner::class)
class LanternTest {
    @Test
    fun frontRelaysThroughDaemonAndAnswersDns() {
        Internet.start()
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.nativeLibraryDir = File("stubs/bin").absolutePath
        val started = LanternManager.start(app)
        assertTrue(LanternManager.lastError, started)
        try {
            assertTrue(LanternManager.isRunning)
            // Connects through LanternManager's SOCKS port to example.com:80; the reply must end
            // with the origin's body.
            MiniSocks.connectVia("127.0.0.1", LanternManager.LISTEN_PORT, "example.com", 80).use { s ->
                s.getOutputStream().write("GET / HTTP/1.1\r\nHost: example.com\r\nConnection: close\r\n\r\n".toByteArray())
                assertTrue(s.getInputStream().readBytes().decodeToString().endsWith("origin ok"))
            }
            // A completed session must have counted received bytes.
            assertTrue(LanternSocksFront.sessionRx > 0)

            // DNS over UDP ASSOCIATE, answered over TCP through the daemon.
            Socket("127.0.0.1", LanternManager.LISTEN_PORT).use { control ->
                val out = control.getOutputStream()
                val input = control.getInputStream()
                // Greeting without authentication, then UDP ASSOCIATE (command 3) with an all-zero
                // IPv4 address and port.
                out.write(byteArrayOf(5, 1, 0)); input.readNBytes(2)
                out.write(byteArrayOf(5, 3, 0, 1, 0, 0, 0, 0, 0, 0))
                val reply = input.readNBytes(10)
                assertEquals(0, reply[1].toInt())
                // The relay port is big-endian in bytes 8 and 9 of the reply.
                val relayPort = (reply[8].toInt() and 0xff) shl 8 or (reply[9].toInt() and 0xff)
                DatagramSocket().use { udp ->
                    udp.soTimeout = 15_000
                    val query = dnsQuery(0x1234, "example.com")
                    val header = byteArrayOf(0, 0, 0, 1, 8, 8, 8, 8, 0, 53)
                    udp.send(DatagramPacket(header + query, header.size + query.size, InetAddress.getLoopbackAddress(), relayPort))
                    val buf = ByteArray(2048)
                    val p = DatagramPacket(buf, buf.size)
                    udp.receive(p)
                    // The reply must repeat the same 10-byte header before the DNS answer.
                    assertArrayEquals(header, buf.copyOf(10))
                    assertDnsAnswer(0x1234, buf.copyOfRange(10, p.length))
                }
            }
        } finally {
            // Stopped in finally so a failed assertion does not leave the front running.
            LanternManager.stop()
        }
        assertFalse(LanternManager.isRunning)
    }
}

/** A recursive A query for [name]. */
internal fun dnsQuery(id: Int, name: String): ByteArray {
    val q = java.io.ByteArrayOutputStream()
    // Header: the id big-endian, flags 0x0100 (RD), QDCOUNT 1 and all other counts 0.
    q.write(byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
    // Each label is prefixed by its length; "example.com" becomes 7 example 3 com. The lengths
    // assume ASCII labels.
    for (label in name.split('.')) { q.write(label.length); q.write(label.toByteArray()) }
    // The root label 0, then QTYPE 1 (A) and QCLASS 1 (IN).
    q.write(byteArrayOf(0, 0, 1, 0, 1))
    return q.toByteArray()
}

/** [m] answers query [id] with NOERROR and at least one record. */
internal fun assertDnsAnswer(id: Int, m: ByteArray) {
    // The id is read big-endian from bytes 0 and 1, unsigned; for example, 0x12 and 0x34 give
    // 0x1234.
    assertEquals(id, (m[0].toInt() and 0xff) shl 8 or (m[1].toInt() and 0xff))
    // The QR bit in byte 2 marks a response.
    assertTrue("not a response", m[2].toInt() and 0x80 != 0)
    // The low four bits of byte 3 are RCODE, and 0 is NOERROR.
    assertEquals(0, m[3].toInt() and 0x0f)
    // ANCOUNT is read from bytes 6 and 7 and must be above zero.
    assertTrue("no answer", (m[6].toInt() shl 8 or m[7].toInt()) > 0)
}
