/*
 * Runs three TUN engines against a VpnService TUN fd from the shadowed builder: LegacyEngine, the
 * TProxyService entry points and Norletec's native calls. LanternManager is started first, and the
 * engines are given its LISTEN_PORT as their SOCKS port. Each test injects a hand-built IPv4/UDP
 * DNS query into the last TUN device and waits for the engine to write an answer packet back. It
 * then checks start, the running flags, stop and traffic counters. udpPacket builds those query
 * packets and is also used by VpnServiceTest.
 */
package com.pelritix.vpn

import android.net.VpnService
import com.pelritix.stubs.Internet
import com.pelritix.stubs.ShadowNorletec
import com.pelritix.stubs.ShadowTProxyService
import com.pelritix.stubs.ShadowTun2SocksJniLoader
import com.pelritix.stubs.ShadowVpnServiceBuilder
import com.pelritix.stubs.TunDevice
import dev.norletec.Norletec
import hev.htproxy.TProxyService
import java.io.File
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The TUN engines on a TUN fd, carrying DNS to the Lantern front. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, ShadowTun2SocksJniLoader::class, ShadowTProxyService::class, ShadowNorletec::class])
class TunEnginesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun up() {
        Internet.start()
        app.applicationInfo.nativeLibraryDir = File("stubs/bin").absolutePath
        // The engines' configs point at LanternManager.LISTEN_PORT, so it is started before each
        // test and stopped in down after it.
        assertTrue(LanternManager.start(app))
        ShadowVpnServiceBuilder.grantVpnConsent()
    }

    @After
    fun down() = LanternManager.stop()

    private fun tun() = Robolectric.setupService(VpnService::class.java).Builder()
        .addAddress("10.0.0.1", 24).addRoute("0.0.0.0", 0).addDnsServer("10.0.0.53").setMtu(1500).establish()!!

    /** Injects a DNS query from the apps and checks the engine wrote its answer back. */
    private fun roundTrip(id: Int) {
        val dev = TunDevice.last
        dev.inject(udpPacket(byteArrayOf(10, 0, 0, 1), 40000 + id, byteArrayOf(10, 0, 0, 53), 53, dnsQuery(id, "example.com")))
        val answer = dev.receive(20_000)
        assertNotNull("no answer from the TUN engine", answer)
        assertEquals("from the DNS server", "10.0.0.53:53", "${answer!![12]}.${answer[13]}.${answer[14]}.${answer[15]}:${(answer[20].toInt() and 0xff) shl 8 or (answer[21].toInt() and 0xff)}")
        // The DNS payload starts after the 20-byte IPv4 header and the 8-byte UDP header, hence
        // offset 28.
        assertDnsAnswer(id, answer.copyOfRange(28, answer.size))
    }

    @Test
    fun legacyEngineCarriesTunOverUdpgw() {
        tun().use { fd ->
            assertTrue(LegacyEngine.start(fd, LanternManager.LISTEN_PORT, 1500, false))
            roundTrip(7)
            assertTrue(LegacyEngine.isRunning)
            LegacyEngine.stop()
            assertFalse(LegacyEngine.isRunning)
        }
        assertEquals(listOf("10.0.0.1/24"), ShadowVpnServiceBuilder.lastEstablished.addresses)
    }

    @Test
    fun tproxyAndNorletecStartStopAndCount() {
        val config = File(app.filesDir, "hev.yml")
        config.writeText("tunnel:\n  mtu: 1500\nsocks5:\n  port: ${LanternManager.LISTEN_PORT}\n  address: 127.0.0.1\n  udp: 'udp'\n")
        val hevTun = tun()
        assertTrue(TProxyService.TProxyStartService(config.absolutePath, hevTun.fd))
        assertTrue(TProxyService.TProxyIsRunning())
        roundTrip(8)
        val stats = TProxyService.TProxyGetStats()
        // After the single round trip, indices 0 and 2 are expected to read 1, and index 3 to
        // exceed 28, the header size of one packet.
        assertTrue(stats[0] == 1L && stats[2] == 1L && stats[3] > 28)
        assertTrue(TProxyService.TProxyStopService())
        assertFalse(TProxyService.TProxyIsRunning())
        hevTun.close()

        val cfg = Base64.getEncoder().encodeToString("{\"socks\":\"127.0.0.1:${LanternManager.LISTEN_PORT}\"}".toByteArray())
        tun().use { fd ->
            assertEquals(-1, Norletec.nativeStart(app, fd.fd, "not base64"))
            assertEquals(0, Norletec.nativeStart(app, fd.fd, cfg))
            roundTrip(9)
            assertEquals(1L, Norletec.nativeCounter(2))
            Norletec.nativeStop()
        }
    }
}

/** An IPv4/UDP packet (checksums left zero, as UDP over IPv4 allows). */
internal fun udpPacket(src: ByteArray, sport: Int, dst: ByteArray, dport: Int, data: ByteArray): ByteArray {
    val p = ByteArray(28 + data.size)
    // 0x45 is IPv4 with a 20-byte header. Bytes 2–3 hold the total length big-endian, byte 8 is
    // TTL 64 and byte 9 is protocol 17 (UDP).
    p[0] = 0x45; p[2] = (p.size shr 8).toByte(); p[3] = p.size.toByte(); p[8] = 64; p[9] = 17
    src.copyInto(p, 12); dst.copyInto(p, 16)
    p[20] = (sport shr 8).toByte(); p[21] = sport.toByte(); p[22] = (dport shr 8).toByte(); p[23] = dport.toByte()
    // The UDP length covers the 8-byte header plus the data; for example, a 29-byte query gives
    // 37.
    p[24] = ((8 + data.size) shr 8).toByte(); p[25] = (8 + data.size).toByte()
    data.copyInto(p, 28)
    return p
}
