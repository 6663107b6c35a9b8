/*
 * Robolectric tests that run NanaProManager over local node servers started with NanaNode, with
 * the node list served by a BackendServer. serve() has to run first in each test. It starts the
 * keystore, Internet and the backend, points the native library directory at stubs/bin, stores the
 * backend's base URL and saves a fresh signed-in session. Start and rotate run off the main thread
 * through background(). tearDown stops the SOCKS front, the manager and the backend in that order.
 * Results are read from the manager's active node and lastError, NanaProHealth's ranking and
 * scores, and ConnectionLog.
 */
package com.pelritix.vpn

import android.content.Context
import com.pelritix.stubs.BackendServer
import com.pelritix.stubs.FakeAndroidKeyStore
import com.pelritix.stubs.Internet
import com.pelritix.stubs.NanaNode
import java.io.File
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Connecting through NanaPro over the backend's node list, the xray stand-in and the node stand-ins. */
@RunWith(RobolectricTestRunner::class)
class NanaProTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendServer

    /** Signs in an account with NanaPro whose served node list is [lines]. */
    private fun serve(vararg lines: String) {
        FakeAndroidKeyStore.install()
        Internet.start()
        backend = BackendServer.start()
        backend.addAccount("u", "p", null, true)
        backend.setNodes(lines.joinToString("\n"))
        // stubs/bin is resolved against the directory the tests run from.
        app.applicationInfo.nativeLibraryDir = File("stubs/bin").absolutePath
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("AUTH_API_BASE", backend.baseUrl()).commit()
        // AuthApi.init runs after the base URL is stored.
        AuthApi.init(app)
        // Clears SessionManager's static cached field by reflection so a session from an earlier
        // test is not reused; set(null, null) writes a static field.
        SessionManager::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
        // The token comes from logging in directly against the backend, and saveSession must
        // report success.
        assertTrue(SessionManager.saveSession(app, "u", backend.login("u", "p")!!, null))
    }

    /** Runs [block] off the main thread, as the VPN service does. */
    private fun <T> background(block: () -> T): T =
        Executors.newSingleThreadExecutor().submit(Callable(block)).get(120, TimeUnit.SECONDS)

    /**
     * Builds a share line for a loopback node with websocket transport on path /ws (%2F is an
     * encoded slash). The part after # names the node n plus its port, so port 4000 gives n4000.
     */
    private fun vless(id: String, port: Int) = "vless://$id@127.0.0.1:$port?type=ws&path=%2Fws#n$port"

    @After fun tearDown() {
        NanaProSocksFront.stop()
        NanaProManager.stop()
        backend.stop()
    }

    @Test fun startPicksTheWorkingNodeAndTheFrontCarriesARequest() {
        val id = UUID.randomUUID().toString()
        val good = NanaNode.start("vless", id, "/ws").localPort
        // The trojan node expects the password right but is listed with wrong, so it cannot carry
        // traffic. It is listed first, so start has to pass over it to reach the vless node.
        val bad = NanaNode.start("trojan", "right", "/ws").localPort
        serve("trojan://wrong@127.0.0.1:$bad?type=ws&path=%2Fws#bad", vless(id, good))

        val started = background { NanaProManager.start(app) }
        // lastError serves as the failure message if start returns false.
        assertTrue(NanaProManager.lastError, started)
        assertEquals(good, NanaProManager.activeNode!!.port)
        // The front is started on the manager's live SOCKS port, and a probe through LISTEN_PORT
        // must answer ok within 5000.
        assertTrue(NanaProSocksFront.start(NanaProManager.liveSocksPort))
        assertEquals(true to "ok", NanaProProbe.checkDetailed(NanaProSocksFront.LISTEN_PORT, 5000))
        // The node that failed its probe now ranks below the one that answered.
        val ranked = NanaProHealth.rank(app, NanaProSubscription.nodes(app))
        assertEquals(listOf(good, bad), ranked.map { it.port })
    }

    @Test fun rotateRanksADeadNodeDownAndMovesToTheNext() {
        val id = UUID.randomUUID().toString()
        // Two working vless nodes share one id. Whichever one start picks is closed, so rotate has
        // to move to the other.
        val nodes = List(2) { NanaNode.start("vless", id, "/ws") }
        serve(vless(id, nodes[0].localPort), vless(id, nodes[1].localPort))
        val started = background { NanaProManager.start(app) }
        assertTrue(NanaProManager.lastError, started)
        val first = NanaProManager.activeNode!!
        nodes.single { it.localPort == first.port }.close()
        val rotated = background { NanaProManager.rotate(app) }
        assertTrue(NanaProManager.lastError, rotated)

        assertNotEquals(first.port, NanaProManager.activeNode!!.port)
        assertTrue(background { NanaProManager.isHealthy() })
        // The closed node must rank last.
        assertEquals(first.port, NanaProHealth.rank(app, NanaProSubscription.nodes(app)).last().port)
    }

    @Test fun rotateAwayFromAnAnyTlsNodeFreesItsPortForTheNextTunnel() {
        val anytls = NanaNode.start("anytls", "pw", "")
        val line = "anytls://pw@127.0.0.1:${anytls.localPort}?insecure=1#a"
        serve(line)
        val started = background { NanaProManager.start(app) }
        assertTrue(NanaProManager.lastError, started)
        // A vless node joins the list and the AnyTLS node carrying the traffic goes down.
        val id = UUID.randomUUID().toString()
        val next = NanaNode.start("vless", id, "/ws").localPort
        // Both lines are served now; the forced refresh is followed by a wait until the stored
        // list holds two nodes.
        backend.setNodes(line + "\n" + vless(id, next))
        NanaProSubscription.refreshIfDue(app, force = true)
        assertTrue(TestEnv.idleUntil { NanaProSubscription.nodes(app).size == 2 })
        // The AnyTLS node is closed only after the refresh, which leaves the vless node as the one
        // live choice for rotate.
        anytls.close()

        val rotated = background { NanaProManager.rotate(app) }
        assertTrue(NanaProManager.lastError, rotated)
        // rotate succeeding and the health check passing show that the next tunnel came up after
        // the AnyTLS one was dropped.
        assertEquals(next, NanaProManager.activeNode!!.port)
        assertTrue(background { NanaProManager.isHealthy() })
    }

    @Test fun smartSplitSendsABlockedSiteThroughTheFragmentOutboundAndMeasuresSpeed() {
        val id = UUID.randomUUID().toString()
        // Two vless nodes, started inline with the same id, fill the served list.
        serve(*Array(2) { vless(id, NanaNode.start("vless", id, "/ws").localPort) })
        // A fragment outbound on the TLS hello, with length 100-200 and delay 10-20. It is
        // published under profiles in the shape FragmentProfile.toJson writes.
        val fragment = JSONObject().put("type", "fragment")
            .put("settings", JSONObject().put("packets", "tlshello").put("length", "100-200").put("delay", "10-20"))
        backend.publish("/smart_split.php", JSONObject().put("profiles", JSONArray()
            .put(SmartSplit.FragmentProfile(JSONArray().put(fragment), "tlshello 100-200", 6000).toJson())).toString())
        // The profile list must be fetched before start so that start can apply it.
        SmartSplitSub.refreshIfDue(app)
        assertTrue(TestEnv.idleUntil { SmartSplitSub.profiles(app).isNotEmpty() })

        // verboseLog is on so the access-log lines checked next reach ConnectionLog.
        val started = background { NanaProManager.start(app, verboseLog = true) }
        assertTrue(NanaProManager.lastError, started)
        assertTrue(ConnectionLog.snapshot().any { it.contains("Smart Split active") })
        // Smart Split's blocked-site probe, in xray's access log: it left by the fragment outbound.
        assertTrue(TestEnv.idleUntil { ConnectionLog.snapshot().any { it.contains("tcp:www.youtube.com:443 [direct-frag]") } })
        // Speeds in whole Mbps, as the scoreboard and NanaProHealth count them: a short error page reads 0.
        assertTrue(NanaProSubscription.nodes(app).all { NanaProHealth.score(app, it).kbps / 1000 > 0 })
    }
}
