/*
 * Drives PelriTixVpnService through start commands for the Lantern, DNSPRO and NANAPRO engines,
 * and for Lantern with WARP chained over it. A user is signed in on a fresh backend before each
 * connect. Commands reach the service through send, which replays an Intent with a rising start
 * id. Progress is read from MainActivity.vpnState while TestEnv.idleUntil runs the main looper.
 * After a disconnect, assertAllStopped checks the TUN, the listening ports and any thread in app
 * code that did not exist at setUp, so a leak fails its own test. tearDown disconnects a tunnel
 * that a failed test left up.
 */
package com.pelritix.vpn

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.pelritix.stubs.BackendServer
import com.pelritix.stubs.Far
import com.pelritix.stubs.Internet
import com.pelritix.stubs.MiniSocks
import com.pelritix.stubs.NanaNode
import com.pelritix.stubs.ShadowNativeCore
import com.pelritix.stubs.ShadowTun2SocksJniLoader
import com.pelritix.stubs.ShadowVpnServiceBuilder
import com.pelritix.stubs.TunDevice
import java.net.Socket
import java.util.UUID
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.pelritix.vpn.MainActivity.Engine
import com.pelritix.vpn.OrbitDialView.State

/** Connect and disconnect through the VPN service, with each engine and the WARP chain it joins, and its usage report. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, ShadowTun2SocksJniLoader::class, ShadowNativeCore::class])
class VpnServiceTest {
    private lateinit var server: BackendServer
    private val app get() = TestEnv.app
    private val settings get() = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Built on first use, after setUp has written the settings, and the same instance then
     * receives every command in the test.
     */
    private val service by lazy { Robolectric.buildService(PelriTixVpnService::class.java).create() }
    /**
     * Incremented before each command, so every send hands the service a new start id, as the host
     * does.
     */
    private var startId = 0
    private lateinit var before: Set<Thread>

    @Before fun setUp() {
        server = TestEnv.start()
        Internet.start()
        settings.edit().putString("ech_roster_candidates", "").commit()
        ShadowVpnServiceBuilder.grantVpnConsent()
        // Resets MainActivity's shared state so that await cannot match a state left by an earlier
        // test.
        MainActivity.reportVpnState(State.DISCONNECTED)
        // Snapshot of live threads; assertAllStopped treats any thread missing from this set as
        // started during the test.
        before = Thread.getAllStackTraces().keys
    }

    @After fun tearDown() {
        // Runs only when a test ended with the tunnel still active, for example after a failed
        // assertion, so the next test starts with the TUN down.
        if (TunnelStatus.active) { send(MainActivity.ACTION_DISCONNECT); TestEnv.idleUntil { !TunnelStatus.active } }
    }

    /**
     * commit writes synchronously, so the service reads the chosen engine key and chain flag on
     * the very next command.
     */
    private fun use(engine: Engine, chain: Boolean = false) =
        settings.edit().putString(MainActivity.KEY_ENGINE, engine.key).putBoolean(MainActivity.KEY_CHAIN_WARP, chain).commit()

    /** The host hands [intent] to the service. */
    private fun send(intent: Intent) { service.withIntent(intent).startCommand(0, ++startId) }
    private fun send(action: String) = send(Intent(action).setClass(app, PelriTixVpnService::class.java))

    /**
     * The 90 s allows for probes and engine start-up during a connect, and the failure message
     * shows the state that was reached instead.
     */
    private fun await(state: State) =
        assertTrue("state ${MainActivity.vpnState}", TestEnv.idleUntil(90_000) { MainActivity.vpnState == state })

    /** An HTTP request to the stand-in internet through the SOCKS5 proxy on [port]. */
    private fun fetch(port: Int): String = MiniSocks.connectVia("127.0.0.1", port, "example.com", 80).use { s ->
        s.getOutputStream().write("GET / HTTP/1.1\r\nHost: example.com\r\nConnection: close\r\n\r\n".toByteArray())
        s.getInputStream().readBytes().decodeToString()
    }

    /**
     * A port counts as open when a loopback TCP connect succeeds; any failure counts as closed.
     */
    private fun listening(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    /** After a disconnect: the TUN is down, [ports] are closed and every thread the connect started has ended. */
    private fun assertAllStopped(vararg ports: Int) {
        // Besides the TUN going down, the service itself must have called stopSelf.
        assertTrue(TestEnv.idleUntil { !TunnelStatus.active && shadowOf(service.get()).isStoppedBySelf })
        // frontCounters is expected to give null once no front is running.
        assertEquals(null, PelriTixVpnService.frontCounters())
        // The app's own threads (the stand-ins and the host keep theirs).
        val started = {
            Thread.getAllStackTraces().filter { (t, stack) -> t !in before && stack.any { it.className.startsWith("com.pelritix.vpn.") } }
        }
        // Waits up to 20 s for those threads to end. On failure it prints the connection log, and
        // the message lists each thread with its top eight frames.
        assertTrue("still running: ${started().map { (t, s) -> t.name + s.take(8).toList() }}", TestEnv.idleUntil(20_000) { started().isEmpty() } || run { ConnectionLog.snapshot().forEach { println("LOG " + it) }; false })
        for (p in ports) assertFalse("port $p still open", listening(p))
    }

    @Test fun lanternConnectsFromTheDialCarriesTheTunAndDisconnectStopsEverything() {
        use(Engine.LANTERN)
        // One package name is not installed (the app's own name plus .absent) and one is, and only
        // the installed one is expected in allowedApps.
        settings.edit().putStringSet(MainActivity.KEY_SPLIT_APPS, setOf(app.packageName + ".absent", "com.example.chosen")).commit()
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "com.example.chosen" })
        TestEnv.signIn(server, "lena")
        val screen = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        val a = screen.get()
        val dial = TestEnv.views(a.window.decorView).filterIsInstance<OrbitDialView>().single()
        // The dial click makes the activity start the service. Robolectric records that intent
        // rather than delivering it, so nextStartedService is replayed through send.
        dial.performClick()
        send(shadowOf(app as Application).nextStartedService)
        await(State.CONNECTED)
        assertEquals(listOf("com.example.chosen"), ShadowVpnServiceBuilder.lastEstablished.allowedApps)

        // A DNS query from the apps goes through the TUN, tun2socks, the front and the daemon.
        val query = udpPacket(byteArrayOf(10, 0, 0, 1), 40001, byteArrayOf(10, 0, 0, 2), 53, dnsQuery(7, "example.com"))
        // Resent as a stub resolver does when no answer comes.
        val answer = (1..3).firstNotNullOfOrNull { TunDevice.last.inject(query); TunDevice.last.receive(7_000) }
        assertNotNull("no answer through the TUN: " + ConnectionLog.snapshot().takeLast(20).joinToString("\n"), answer)
        assertDnsAnswer(7, answer!!.copyOfRange(28, answer.size))
        assertTrue(fetch(LanternManager.LISTEN_PORT).endsWith("origin ok"))
        // The dashboard and the notification show the front's counters.
        assertTrue(TestEnv.idleUntil { PelriTixVpnService.frontCounters()!!.let { (tx, rx) -> tx > 0 && rx > 0 } })
        // Advances the activity's looper clock by 1.1 s so that delayed UI work runs before the
        // dial state is read.
        shadowOf(a.mainLooper).idleFor(java.time.Duration.ofMillis(1100))
        assertEquals(State.CONNECTED, dial.state)
        assertTrue(TestEnv.idleUntil {
            // singleOrNull makes the check pass only while exactly one notification is posted.
            val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.singleOrNull()
            n?.extras?.getCharSequence(android.app.Notification.EXTRA_TEXT)?.startsWith("Upload: ") == true
        })

        // A second click while connected is expected to request the disconnect, which is again
        // captured and replayed through send.
        dial.performClick()
        send(shadowOf(app as Application).nextStartedService)
        screen.pause().stop().destroy()
        assertAllStopped(LanternManager.LISTEN_PORT, 1832)
        // The session's bytes, as the service read them at teardown, reached the backend.
        val (tx, rx) = ConnectionLog.snapshot().firstNotNullOf { Regex("VPN: Lantern stopped \\(sent (\\d+) B, received (\\d+) B\\)").find(it) }
            .destructured.let { (t, r) -> t.toLong() to r.toLong() }
        // The usage report is not waited on by teardown, so the test polls until the backend's
        // total for lena equals sent plus received bytes parsed from the log.
        assertTrue(TestEnv.idleUntil { server.usage("lena") == tx + rx })
    }

    @Test fun dnsTunnelConnectsWithTheScannedMtuAndTheNotificationDisconnects() {
        use(Engine.DNSPRO)
        TestEnv.signIn(server, "dana")
        // The same 64-character key goes to Far and to the manual profile below, so both ends use
        // one key.
        val far = Far.socks("t.example.com", "0123456789abcdef".repeat(4), "", "")
        try {
            DnsProProfiles.createManual(app, "far", "t.example.com", "0123456789abcdef".repeat(4), resolvers = listOf(far.resolver()))
            // Pointing the MTU probe at the same resolver makes MtuAutoScan's session value the
            // one the established TUN is checked against.
            settings.edit().putString("mtu_probe_resolver", far.resolver()).commit()
            send(MainActivity.ACTION_CONNECT)
            await(State.CONNECTED)
            assertEquals(MtuAutoScan.sessionValue(MtuConfig.Method.DNSPRO), ShadowVpnServiceBuilder.lastEstablished.mtu)
            assertTrue(fetch(DnsProSocksFront.LISTEN_PORT).endsWith("origin ok"))

            val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            assertEquals("Disconnect", note.actions.single().title)
            // Replays the PendingIntent's saved intent, as the host would when the notification's
            // Disconnect action is tapped.
            send(shadowOf(note.actions.single().actionIntent).savedIntent)
            await(State.DISCONNECTED)
            assertAllStopped(DnsProSocksFront.LISTEN_PORT)
        } finally {
            far.stop()
        }
    }

    @Test fun nanaProConnectsForPremiumAccountsOnlyAndRotatesAwayFromADeadNode() {
        use(Engine.NANAPRO)
        val id = UUID.randomUUID().toString()
        // Two nodes, so closing the active one leaves another to rotate to.
        val nodes = List(2) { NanaNode.start("vless", id, "/ws") }
        server.setNodes(nodes.joinToString("\n") { "vless://$id@127.0.0.1:${it.localPort}?type=ws&path=%2Fws#n${it.localPort}" })
        TestEnv.signIn(server, "free")
        send(MainActivity.ACTION_CONNECT)
        // A non-premium account must end in FAILED, with NanaProAccess.DENIED_MESSAGE in the
        // connect-failed log line.
        await(State.FAILED)
        assertTrue(ConnectionLog.snapshot().any { it.contains("VPN: connect failed") && it.contains(NanaProAccess.DENIED_MESSAGE) })

        // Signing in again replaces the stored session with a premium account before the second
        // connect.
        TestEnv.signIn(server, "nina", nanaPremium = true)
        send(MainActivity.ACTION_CONNECT)
        await(State.CONNECTED)
        assertTrue(fetch(NanaProSocksFront.LISTEN_PORT).endsWith("origin ok"))
        // The health check finds the node dead: the dial degrades, NanaPro rotates (logged right after
        // the dial degrades) and the front follows.
        val first = NanaProManager.activeNode!!
        // Closes only the node whose port matches the active one; the other keeps serving.
        nodes.single { it.localPort == first.port }.close()
        assertTrue(TestEnv.idleUntil(60_000) { ConnectionLog.snapshot().any { it.contains("rotating away from ${LogRedactor.nodeTag(first.key)}") } })
        // Passes once the dial reads CONNECTED again on a node with a different port.
        assertTrue(TestEnv.idleUntil(60_000) { MainActivity.vpnState == State.CONNECTED && NanaProManager.activeNode.let { it != null && it.port != first.port } })
        assertTrue(fetch(NanaProSocksFront.LISTEN_PORT).endsWith("origin ok"))
        send(MainActivity.ACTION_DISCONNECT)
        await(State.DISCONNECTED)
        assertAllStopped(NanaProSocksFront.LISTEN_PORT, NanaProManager.SOCKS_PORT)
        nodes.forEach { it.close() }
    }

    @Test fun armedChainRunsWarpOverTheInnerFront() {
        use(Engine.LANTERN, chain = true)
        TestEnv.signIn(server, "walt")
        send(MainActivity.ACTION_CONNECT)
        await(State.CONNECTED)
        // The WARP engine serves the TUN and dials out through the Lantern front.
        assertTrue(fetch(1839).endsWith("origin ok"))
        // A positive sessionRx shows that WARP's traffic went through LanternSocksFront.
        assertTrue(LanternSocksFront.sessionRx > 0)
        send(MainActivity.ACTION_DISCONNECT)
        await(State.DISCONNECTED)
        // NativeCore must already report stopped once DISCONNECTED is reached, ahead of the thread
        // and port checks.
        assertFalse(NativeCore.isRunning())
        assertAllStopped(1839, LanternManager.LISTEN_PORT)
    }
}
