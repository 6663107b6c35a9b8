/*
 * Checks that EchEndpointRoster queries the resolvers listed under "ech_roster_candidates" and
 * keeps the ECH config from the HTTPS record one of them serves. A loopback UDP resolver answers
 * every query with a hand-built HTTPS record. maybeProbe works in the background, so the test
 * polls freshApiEch before comparing the stored config and the chosen resolver pair.
 */
package com.pelritix.vpn

import android.content.Context
import android.util.Base64
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The roster asks each resolver for the HTTPS record and keeps the ECH config it carries. */
@RunWith(RobolectricTestRunner::class)
class EchEndpointRosterTest {

    /** A resolver answering every query with one HTTPS record whose ech parameter is [ech]. */
    private fun resolver(ech: ByteArray): DatagramSocket {
        val sock = DatagramSocket(0, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            val buf = ByteArray(512)
            while (true) {
                val p = DatagramPacket(buf, buf.size)
                sock.receive(p)
                // HTTPS RR data: priority 1, root target (a single 0), key 5 (ech), a two-byte
                // length, then the value. The length is written as a single byte after a 0, so ech
                // must be under 256 bytes.
                val rdata = byteArrayOf(0, 1, 0, 0, 5, 0, ech.size.toByte()) + ech
                // A name pointer to offset 12 (the question name), type 65 (HTTPS), class 1, TTL
                // 256, then the data length.
                val answer = byteArrayOf(0xc0.toByte(), 12, 0, 65, 0, 1, 0, 0, 1, 0, 0, rdata.size.toByte()) + rdata
                // Echoes the query, sets QR, RD and RA, and sets ANCOUNT to 1 in byte 7 before
                // appending the answer.
                val reply = buf.copyOf(p.length).also { it[2] = 0x81.toByte(); it[3] = 0x80.toByte(); it[7] = 1 } + answer
                sock.send(DatagramPacket(reply, reply.size, p.socketAddress))
            }
        }
        return sock
    }

    @Test fun probeKeepsTheServedEchConfig() {
        val app = RuntimeEnvironment.getApplication()
        val ech = byteArrayOf(0, 0x45, 0xfe.toByte(), 0x0d, 0, 0x41, 0x2a, 0, 0x20)
        val spec = "cloudflare-ech.com+udp://127.0.0.1:${resolver(ech).localPort}"
        // The candidate at port 9 is listed first. The roster must still settle on the second one,
        // which serves the record.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("ech_roster_candidates", "example.org+udp://127.0.0.1:9\n$spec").commit()

        EchEndpointRoster.maybeProbe(app)
        val end = System.currentTimeMillis() + 10_000
        // The probe runs in the background, so the test polls for up to 10 seconds.
        while (EchEndpointRoster.freshApiEch(app) == null && System.currentTimeMillis() < end) Thread.sleep(50)

        assertEquals(Base64.encodeToString(ech, Base64.NO_WRAP), EchEndpointRoster.freshApiEch(app))
        // The default pair is expected to be replaced by the candidate that served the ECH config.
        assertEquals(spec, EchEndpointRoster.substitutePair(app, "cloudflare-ech.com+udp://1.1.1.1"))
    }
}
