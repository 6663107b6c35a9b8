/*
 * Robolectric tests of the DNS tunnel feature. They cover import and export in several text
 * formats, the profile lifecycle through DnsProProfiles and DnsProTuning, and DnsProManager
 * raising its SOCKS front over a Far tunnel server. Further tests run a full VPN session that
 * answers DNS through the TUN, the profile tester, DnsProTcpRelay's answer matching and its
 * behaviour with a dead resolver, the resolver scan and the MTU scan. Most tests build their
 * profile from a Far server whose loopback resolver address goes into the profile. tearDown stops
 * the manager and that server after each test, so no threads or ports carry over into the next
 * one.
 */
package com.pelritix.vpn

import android.content.Context
import android.content.Intent
import android.util.Base64
import com.pelritix.stubs.Far
import com.pelritix.stubs.ShadowTun2SocksJniLoader
import com.pelritix.stubs.ShadowVpnServiceBuilder
import com.pelritix.stubs.TunDevice
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.DataInputStream
import java.io.File
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyPairGenerator
import java.util.Date
import com.pelritix.vpn.DnsProTuning.Mode
import com.pelritix.vpn.DnsProTuning.Transport
import com.pelritix.vpn.DnsProTuning.Upstream

/** The DNS tunnel's import and export, profiles, connect, tester, resolver scan and MTU scan. */
@RunWith(RobolectricTestRunner::class)
class DnsProTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The key is 64 hex characters. The profile test passes it uppercased and expects it back in
     * this lowercase form.
     */
    private val key = "0123456789abcdef".repeat(4)
    private val domain = "t.example.com"
    /**
     * The current Far server, kept here so tearDown can stop it.
     */
    private var far: Far? = null

    @Before fun setUp() {
        // Native binaries that the code starts from nativeLibraryDir are found under stubs/bin
        // while these tests run.
        app.applicationInfo.nativeLibraryDir = File("stubs/bin").absolutePath
    }

    @After fun tearDown() {
        DnsProManager.stop()
        far?.stop()
    }

    /**
     * NO_WRAP by default, so an encoded link never contains a line break.
     */
    private fun b64(s: String, flags: Int = Base64.NO_WRAP) = Base64.encodeToString(s.toByteArray(), flags)

    /**
     * Starts a Far server for domain and key, then creates a manual profile whose only resolver is
     * that server. createManual also makes the new profile active, as the profile test asserts.
     */
    private fun farProfile(): DnsProProfiles.Profile {
        val f = Far.socks(domain, key, "", "").also { far = it }
        return DnsProProfiles.createManual(app, "far", domain, key, resolvers = listOf(f.resolver()))!!
    }

    @Test
    fun everyFormatImportsAndExportsBackThroughAProfile() {
        val slip = MutableList(27) { "" }.apply {
            this[0] = "1"; this[1] = "dnstt_ssh"; this[2] = "Home"; this[3] = domain; this[4] = "1.2.3.4:53:0"
            this[11] = key; this[15] = "u"; this[16] = "p"; this[22] = "udp"
        }.joinToString("|")
        // Encoded URL-safe without padding in the case below; its rps of 30 must import as a rate
        // of 30.
        val nana = """{"mode":"vaydns","domain":"$domain","pubkey":"$key","resolvers":"1.2.3.4","rps":30}"""
        // input to (mode, transport, resolvers, upstream, rate)
        val cases = listOf(
            "nana-lastnet://" + b64(nana, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) to
                listOf(Mode.VAYDNS, Transport.UDP, listOf("1.2.3.4:53"), Upstream.SOCKS, 30),
            "slipnet://" + b64(slip) to listOf(Mode.DNSTT, Transport.UDP, listOf("1.2.3.4:53"), Upstream.SSH, 0),
            "dnspro://vaydns@$domain?pubkey=$key&transport=tcp&resolvers=5.6.7.8#Mine" to
                listOf(Mode.VAYDNS, Transport.TCP, listOf("5.6.7.8:53"), Upstream.SOCKS, 0),
            """{"domain":"$domain","pubkey":"$key","resolvers":["1.2.3.4","5.6.7.8"],"rps":40}""" to
                listOf(Mode.DNSTT, Transport.UDP, listOf("1.2.3.4:53", "5.6.7.8:53"), Upstream.SOCKS, 40),
            "domain=$domain\nmode=slipstream\ncert=insecure\nresolver=9.9.9.9" to
                listOf(Mode.SLIPSTREAM, Transport.UDP, listOf("9.9.9.9:53"), Upstream.SOCKS, 0),
            "vaydns-client -domain $domain -pubkey $key -doh https://dns.example/dns-query -rps 50 -idle-timeout 2m -listen 127.0.0.1:1080" to
                listOf(Mode.VAYDNS, Transport.DOH, listOf("https://dns.example/dns-query"), Upstream.SOCKS, 50),
            "dnstt-client -udp 1.1.1.1:53 -pubkey $key $domain 127.0.0.1:7000" to
                listOf(Mode.DNSTT, Transport.UDP, listOf("1.1.1.1:53"), Upstream.SOCKS, 0),
        )
        // Each case must add exactly one profile and read back with the listed fields. It must
        // then export through toLink to a link that parses to the same fields. Importing that link
        // again must count as a duplicate, not as a second profile.
        for ((input, want) in cases) {
            val out = DnsProProfiles.importText(app, input)
            assertEquals(input, 1, out.added)
            val p = DnsProProfiles.get(app, out.firstId!!)!!
            assertEquals(input, want, listOf(p.mode, p.transport, p.resolvers, p.upstream, p.rate))
            assertEquals(domain, p.domain)
            val back = (DnsProConfig.parse(DnsProProfiles.toLink(p)) as DnsProConfig.Result.Ok).config
            assertEquals(input, listOf(p.pubkey, p.mode, p.transport, p.resolvers, p.upstream, p.sshUser, p.rate),
                listOf(back.pubkey, back.mode, back.transport, back.resolvers, back.upstream, back.sshUser, back.rate))
            assertEquals(1, DnsProProfiles.importText(app, DnsProProfiles.toLink(p)).duplicates)
        }
        // cases[5] is the vaydns-client command line; its "-idle-timeout 2m" must parse as 120
        // seconds.
        assertEquals(120, (DnsProConfig.parse(cases[5].first) as DnsProConfig.Result.Ok).config.idleSec)
        // The applied config exports as a link that imports to the same config.
        DnsProProfiles.select(app, DnsProProfiles.all(app)[1].id)
        // all() lists profiles in creation order (the profile test asserts this), so the profile
        // selected above is the slipnet import. It is the only case with an SSH login, and export
        // must carry its password, which the toLink round trip does not compare.
        val applied = (DnsProConfig.parse(DnsProConfig.export(app)!!) as DnsProConfig.Result.Ok).config
        assertEquals(listOf(key, Upstream.SSH, "u", "p"), listOf(applied.pubkey, applied.upstream, applied.sshUser, applied.sshPass))
        // A known scheme with an undecodable body yields an Error result rather than an exception.
        assertTrue(DnsProConfig.parse("nana-lastnet://!!") is DnsProConfig.Result.Error)
    }

    @Test
    fun profilesAreCreatedDuplicatedSelectedAndRemoved() {
        // The domain is passed in mixed case with a trailing dot and the key is uppercased. The
        // next assertion expects the lowercase domain without the dot and the lowercase key in
        // DnsProTuning.
        val a = DnsProProfiles.createManual(app, "A", "T.Example.com.", key.uppercase(), Mode.VAYDNS,
            resolvers = listOf("1.2.3.4:53"), qnameLen = 120)!!
        assertEquals(a.id, DnsProProfiles.activeId(app))
        assertEquals(listOf(domain, key, Mode.VAYDNS, 120), listOf(DnsProTuning.domain(app), DnsProTuning.pubkey(app),
            DnsProTuning.mode(app), DnsProTuning.userQnameOrNull(app)))
        // The copy is listed after its source and named with " (copy)" appended.
        val b = DnsProProfiles.duplicate(app, a.id)!!
        assertEquals(listOf(a.id, b.id), DnsProProfiles.all(app).map { it.id })
        assertEquals("A (copy)", b.name)
        DnsProProfiles.setResolvers(app, b.id, listOf("5.6.7.8:53"))
        // Selecting a profile copies its resolvers into DnsProTuning.
        assertTrue(DnsProProfiles.select(app, b.id))
        assertEquals(listOf("5.6.7.8:53"), DnsProTuning.resolvers(app))
        // setLogin changes only the tuning. saveFromTuning then writes the login into profile b,
        // with the user's spaces trimmed.
        DnsProProfiles.setLogin(app, Upstream.SSH, " u ", "p", "", "")
        DnsProProfiles.saveFromTuning(app, b.id)
        assertEquals(listOf(Upstream.SSH, "u"), DnsProProfiles.get(app, b.id)!!.let { listOf(it.upstream, it.sshUser) })
        assertEquals(listOf("u" to "p"), DnsProTuning.sshCredentials(app))
        // Removing the active profile makes a active again and restores its resolver. Removing the
        // last one leaves no active profile and no config.
        DnsProProfiles.remove(app, b.id)
        assertEquals(a.id, DnsProProfiles.activeId(app))
        assertEquals(listOf("1.2.3.4:53"), DnsProTuning.resolvers(app))
        DnsProProfiles.remove(app, a.id)
        assertNull(DnsProProfiles.activeId(app))
        assertFalse(DnsProTuning.hasConfig(app))
    }

    @Test
    fun managerBringsTheFrontUpOverTheTunnelAndARequestGetsItsAnswer() {
        farProfile()
        val up = DnsProManager.start(app) { _, _ -> }
        assertTrue(DnsProManager.lastError, up)
        assertTrue(DnsProSocksFront.isRunning)
        Socket().use { s ->
            s.connect(InetSocketAddress("127.0.0.1", DnsProSocksFront.LISTEN_PORT), 3000)
            s.soTimeout = 30_000
            val o = s.getOutputStream()
            val i = s.getInputStream()
            // SOCKS5 greeting: version 5, one method, no authentication. The front must answer 5,
            // 0.
            o.write(byteArrayOf(5, 1, 0)); o.flush()
            assertEquals(listOf(5, 0), listOf(i.read(), i.read()))
            val host = "example.net".toByteArray()
            // CONNECT (command 1) to a domain-name address (type 3) "example.net" on port 80. The
            // HTTP request is written before the reply is read.
            o.write(byteArrayOf(5, 1, 0, 3, host.size.toByte()) + host + byteArrayOf(0, 80))
            o.write("GET /hello HTTP/1.1\r\nHost: example.net\r\nConnection: close\r\n\r\n".toByteArray()); o.flush()
            // A reply with an IPv4 bound address is 10 bytes long. Byte 1 is the status, and 0
            // means success.
            assertEquals(0, i.readNBytes(10)[1].toInt())
            val reply = String(i.readAllBytes())
            assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.contains("origin ok"))
        }
        DnsProManager.stop()
        assertFalse(DnsProSocksFront.isRunning)
    }

    @Test
    @Config(shadows = [ShadowVpnServiceBuilder::class, ShadowTun2SocksJniLoader::class])
    fun aDnsQueryThroughTheTunOfADnsttSessionIsAnswered() {
        TestEnv.signIn(TestEnv.start(), "dana")
        ShadowVpnServiceBuilder.grantVpnConsent()
        farProfile()
        // The same "mtu_probe_resolver" and "ech_roster_candidates" keys are used by the MTU scan
        // and ECH roster tests. Here the first points at the Far resolver and the second is set
        // empty.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(MainActivity.KEY_ENGINE, MainActivity.Engine.DNSPRO.key)
            .putString("mtu_probe_resolver", far!!.resolver()).putString("ech_roster_candidates", "").commit()
        val service = Robolectric.buildService(PelriTixVpnService::class.java).create()
        service.withIntent(Intent(MainActivity.ACTION_CONNECT).setClass(app, PelriTixVpnService::class.java)).startCommand(0, 1)
        // Setting up the session can take a while, so the test waits up to 90 seconds for
        // CONNECTED.
        assertTrue(TestEnv.idleUntil(90_000) { MainActivity.vpnState == OrbitDialView.State.CONNECTED })
        val query = udpPacket(byteArrayOf(10, 0, 0, 1), 40001, byteArrayOf(10, 0, 0, 2), 53, dnsQuery(7, "example.com"))
        // Resent as a stub resolver does when no answer comes.
        val answer = (1..3).firstNotNullOfOrNull { TunDevice.last.inject(query); TunDevice.last.receive(7_000) }
        assertNotNull("no answer through the TUN: " + ConnectionLog.snapshot().takeLast(20).joinToString("\n"), answer)
        // The DNS message starts at byte 28, after a 20-byte IPv4 header with no options and an
        // 8-byte UDP header.
        assertDnsAnswer(7, answer!!.copyOfRange(28, answer.size))
        service.withIntent(Intent(MainActivity.ACTION_DISCONNECT).setClass(app, PelriTixVpnService::class.java)).startCommand(0, 2)
        // The VPN service clears TunnelStatus.active on teardown, so the test waits for that.
        assertTrue(TestEnv.idleUntil(30_000) { !TunnelStatus.active })
    }

    @Test
    fun pinnedSlipstreamProfileFromAPemCertificateConnectsAndPassesItsTest() {
        // A self-signed P-256 certificate for CN=domain, valid for one day. The Far server takes
        // its PEM in place of a key.
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val name = X500Name("CN=$domain")
        val der = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86_400_000L), name, kp.public)
            .build(JcaContentSignerBuilder("SHA256withECDSA").build(kp.private)).encoded
        // Base64.DEFAULT wraps lines and ends with a newline, so the END line follows directly.
        val pem = "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(der, Base64.DEFAULT) + "-----END CERTIFICATE-----\n"
        val f = Far.socks(domain, pem, "", "").also { far = it }
        // As the edit dialog's Save does: the pasted key normalized by the mode's protocol, then createManual.
        val key = DnsTunnelProtocols.of(Mode.SLIPSTREAM).normalizeKey(pem)
        val p = DnsProProfiles.createManual(app, "slip", domain, key, Mode.SLIPSTREAM, resolvers = listOf(f.resolver()))!!
        val started = DnsProManager.start(app) { _, _ -> }
        assertTrue(DnsProManager.lastError, started)
        DnsProManager.stop()
        // The offline test runs after the manager has stopped, on the profile as read back from
        // storage.
        val r = DnsProProfileTester.testOffline(app, DnsProProfiles.get(app, p.id)!!, timeoutMs = 60_000)
        assertTrue(r.toString(), r.ok)
    }

    @Test
    fun testerPassesTheProfileAndJudgesEachResolverOfABatch() {
        val p = farProfile()
        val single = DnsProProfileTester.testOffline(app, p, timeoutMs = 60_000)
        // A single run must pass, with exactly two successes.
        assertTrue(single.toString(), single.ok && single.successes == 2)
        // A bound socket that never answers: queries to it time out instead of being refused. It
        // stays open until the batch ends.
        val dead = DatagramSocket(0, InetAddress.getLoopbackAddress())
        val bad = "127.0.0.1:${dead.localPort}"
        val results = java.util.concurrent.ConcurrentHashMap<String, DnsProProfileTester.Result>()
        // Two workers, one request per resolver needing one success, no gap between requests, and
        // no speed or load phase. Nothing is stopped or skipped. Results arrive through the
        // callback, possibly from worker threads, hence the concurrent map.
        val ran = DnsProProfileTester.testBatch(app, p, listOf(far!!.resolver(), bad),
            Transport.UDP, workers = 2, timeoutMs = 12_000, requests = 1, minSuccess = 1, gapMs = 0,
            speed = false, loadMs = 0, shouldStop = { false }, skip = { false }) { r, res -> results[r] = res }
        dead.close()
        assertTrue(ran)
        assertTrue(results.toString(), results[far!!.resolver()]!!.ok)
        assertFalse(results[bad]!!.ok)
    }

    @Test
    fun twoClientsAskingUnderOneIdThroughTheTcpRelayEachGetTheirOwnAnswer() {
        // A TCP resolver that answers both queries, each echoed as its answer, once both are in.
        val resolver = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        Thread {
            resolver.accept().use { c ->
                val i = DataInputStream(c.getInputStream())
                // Both length-prefixed queries are read before anything is written, so the two
                // answers leave only after both clients have asked, on one connection.
                for (q in List(2) { ByteArray(i.readUnsignedShort()).also(i::readFully) }) {
                    // In byte 2, 0x81 sets QR and keeps RD, which turns each query into its own
                    // answer.
                    q[2] = 0x81.toByte()
                    // The two-byte length is written as 0 and the low byte, which holds while
                    // these messages are under 256 bytes.
                    c.getOutputStream().write(byteArrayOf(0, q.size.toByte()) + q)
                }
            }
        }.apply { isDaemon = true }.start()
        // The resolver accepts a single connection, so with conns = 1 both queries must travel
        // over it.
        assertTrue(DnsProTcpRelay.start(listOf("127.0.0.1:${resolver.localPort}"), conns = 1))
        // Both clients use DNS id 7, so the relay must tell their answers apart by something other
        // than the id.
        val clients = listOf("a.example", "b.example").associateWith { name ->
            DatagramSocket(0, InetAddress.getLoopbackAddress()).apply {
                soTimeout = 10_000
                val q = dnsQuery(7, name)
                send(DatagramPacket(q, q.size, InetAddress.getLoopbackAddress(), DnsProTcpRelay.port))
            }
        }
        for ((name, c) in clients) {
            val p = DatagramPacket(ByteArray(512), 512).also { c.receive(it) }
            assertEquals(name, dnsQuery(7, name).also { it[2] = 0x81.toByte() }.toList(), p.data.copyOf(p.length).toList())
            c.close()
        }
        resolver.close()
    }

    @Test
    fun aNotFoundAnswerReachesTheClientWhenTheOtherTcpResolverIsDown() {
        // One TCP resolver answers every query "no such name"; the other's port is closed.
        val resolver = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // A port that was bound and then closed, so connections to it are refused.
        val down = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).run { close(); localPort }
        Thread {
            runCatching {
                resolver.accept().use { c ->
                    val i = DataInputStream(c.getInputStream())
                    // Answers until the socket closes; runCatching then ends the thread without an
                    // error.
                    while (true) {
                        val q = ByteArray(i.readUnsignedShort()).also(i::readFully)
                        // In byte 3, 0x83 sets RA and RCODE 3 (NXDOMAIN).
                        q[2] = 0x81.toByte(); q[3] = 0x83.toByte()
                        c.getOutputStream().write(byteArrayOf(0, q.size.toByte()) + q)
                    }
                }
            }
        }.apply { isDaemon = true }.start()
        // One resolver answers and the other refuses connections. The client must still get the
        // answer with its bytes unchanged.
        assertTrue(DnsProTcpRelay.start(listOf("127.0.0.1:${resolver.localPort}", "127.0.0.1:$down"), spread = 1, conns = 1))
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { c ->
            c.soTimeout = 10_000
            val q = dnsQuery(9, "missing.example")
            c.send(DatagramPacket(q, q.size, InetAddress.getLoopbackAddress(), DnsProTcpRelay.port))
            val p = DatagramPacket(ByteArray(512), 512).also { c.receive(it) }
            assertEquals(q.also { it[2] = 0x81.toByte(); it[3] = 0x83.toByte() }.toList(), p.data.copyOf(p.length).toList())
        }
        resolver.close()
    }

    @Test
    fun scanFindsTheLoopbackResolverThatAnswersAndRejectsTheOther() {
        farProfile()
        val good = far!!.resolver()
        val dead = DatagramSocket(0, InetAddress.getLoopbackAddress())
        val bad = "127.0.0.1:${dead.localPort}"
        var last: DnsProScanEngine.Progress? = null
        val reported = mutableListOf<String>()
        // The two resolvers go in as a newline-separated list with a 1.5-second timeout. The first
        // callback gets each resolver found, the second each progress update.
        val found = DnsProScanEngine.scan(app, DnsProScanEngine.Options(userList = "$good\n$bad", timeoutMs = 1500),
            { reported += it.resolver }, { last = it })
        dead.close()
        assertEquals(listOf(good), found.map { it.resolver })
        assertEquals(listOf(good), reported)
        // The answering resolver is expected to reach a qname length of 253 and pass 6 checks.
        assertTrue(found[0].usable && found[0].qname == 253 && found[0].checks.passed == 6)
        // done counts both resolvers, the rejected one included.
        assertTrue(last!!.finished && last!!.done == 2)
        // The found resolver is also stored for UDP under the current network's key.
        assertEquals(listOf(good), DnsProCollection.resolvers(app, NetworkIdentity.quick(app).key, Transport.UDP))
    }

    @Test
    fun mtuScanFindsThePathLimitAndIsSkippedWhenOff() {
        // A resolver behind a path that drops datagrams over 1200 bytes.
        val limited = DatagramSocket(0, InetAddress.getLoopbackAddress())
        // Answers only datagrams of 1200 bytes or fewer, with a 12-byte header marked as a
        // response. Larger datagrams get no reply.
        Thread {
            val buf = ByteArray(65536)
            while (!limited.isClosed) runCatching {
                val p = DatagramPacket(buf, buf.size)
                limited.receive(p)
                if (p.length <= 1200) limited.send(DatagramPacket(buf.copyOf(12).also { it[2] = 0x81.toByte() }, 12, p.socketAddress))
            }
        }.apply { isDaemon = true }.start()
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("mtu_probe_resolver", "127.0.0.1:${limited.localPort}").commit()
        // Marks the start of a session; sessionValue then returns what tunMtu found in it.
        MtuAutoScan.markSessionStart()
        // With the 1200-byte limit, the expected TUN MTU is 1228 - 40 = 1188, and sessionValue
        // must report the same number.
        assertEquals(1228 - 40, MtuAutoScan.tunMtu(app, MtuConfig.Method.DNSPRO, 1400))
        assertEquals(1228 - 40, MtuAutoScan.sessionValue(MtuConfig.Method.DNSPRO))
        MtuAutoScan.setEnabled(app, false)
        // With the auto scan disabled, tunMtu returns the default 1400 it is given, here for WARP.
        assertEquals(1400, MtuAutoScan.tunMtu(app, MtuConfig.Method.WARP, 1400))
        limited.close()
    }
}
