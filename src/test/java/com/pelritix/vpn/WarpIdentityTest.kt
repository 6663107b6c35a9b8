/*
 * Checks WARP identity fetching and enrollment against a local WarpApi server with loopback TLS
 * trusted. Before each test, API_PRIMARY and API_LEGACY point at that server, API_EDGES points at
 * loopback, and rejectWith(0) is set; the refusal test switches it to 403. Identities are written
 * as TOML files under filesDir and judged by IdentityRelayStore.validIdentityFile, with a flag for
 * the MASQUE file. The tests cover fetching through NativeCore, enrolling a secondary identity
 * through IdentityRelayClient, fetching through a NanaPro node, and a refused enrollment that
 * leaves the file as it was.
 */
package com.pelritix.vpn

import android.content.Context
import com.pelritix.stubs.Internet
import com.pelritix.stubs.LoopbackTls
import com.pelritix.stubs.NanaNode
import com.pelritix.stubs.ShadowNativeCore
import com.pelritix.stubs.WarpApi
import java.io.File
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** WARP identities through the engine stand-in (with the ECH roster's hand-off) and enrolled in Kotlin. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNativeCore::class])
class WarpIdentityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun api() {
        LoopbackTls.trust()
        val api = WarpApi.start()
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("API_PRIMARY", api).putString("API_LEGACY", api).putString("API_EDGES", "127.0.0.1")
            .putString("ech_roster_candidates", "").commit()
        WarpApi.rejectWith(0)
    }

    private fun valid(name: String, masque: Boolean) = IdentityRelayStore.validIdentityFile(File(app.filesDir, name), masque)

    @Test
    fun identityFetchedThroughEngineAndEnrolledInKotlin() {
        assertTrue(WarpIdentityFetcher.fetchDirectPlain(app, "wireguard"))
        assertTrue(valid("aether.toml", false))
        assertTrue(WarpIdentityFetcher.fetch(app, "masque"))
        assertTrue(valid("aether-masque.toml", true))
        assertTrue("the engine got the ECH config", NativeCore.lastLog().contains("api ech config for cloudflare-ech.com"))
        assertFalse(NativeCore.isRunning())

        // Registration POSTs are counted before provision, so the later check isolates the ones
        // provision made.
        val posts = WarpApi.requests().count { it == "POST /v0a4471/reg" }
        val out = IdentityRelayClient.provision(app, "gool")
        assertTrue(out.error, out.success)
        assertTrue(valid("aether-secondary.toml", false))
        // The primary already held an identity, so only the secondary was enrolled.
        assertEquals(posts + 1, WarpApi.requests().count { it == "POST /v0a4471/reg" })
    }

    @Test
    fun identityFetchedThroughANanaProListener() {
        val backend = TestEnv.start()
        Internet.start()
        val id = UUID.randomUUID().toString()
        val node = NanaNode.start("vless", id, "/ws").localPort
        backend.setNodes("vless://$id@127.0.0.1:$node?type=ws&path=%2Fws#n")
        TestEnv.signIn(backend, nanaPremium = true)
        // A single worker thread runs the network calls off the test thread, and get blocks until
        // each returns.
        val worker = Executors.newSingleThreadExecutor()
        // One node is configured on the backend, so exactly one is expected in the fetched list.
        assertEquals(1, worker.submit(Callable { NanaProSubscription.nodesFetchingIfEmpty(app) }).get().size)

        // The cached node wins the fast race; the engine registers through its live listener.
        assertTrue(worker.submit(Callable { WarpIdentityFetcher.fetchViaShard(app, "wireguard") }).get(120, TimeUnit.SECONDS))
        assertTrue(valid("aether.toml", false))
        assertTrue(NativeCore.lastLog().contains("upstream=socks5://127.0.0.1:1824"))
        // NanaProManager.stop() waits for the process off the caller's thread.
        val end = System.currentTimeMillis() + 5_000
        // Polls every 50 ms for at most 5 s.
        while (NanaProManager.isRunning() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertFalse("the fetch's own listener is released", NanaProManager.isRunning())
        backend.stop()
    }

    @Test
    fun refusedEnrollmentStopsAtTheFirstRoute() {
        // A file already present whose exact text is compared at the end, so a refused enrollment
        // must leave it unchanged.
        File(app.filesDir, "aether.toml").writeText("device_id = \"\"\n")
        WarpApi.rejectWith(403)
        val before = WarpApi.requests().size
        val out = IdentityRelayClient.provision(app, "wg")
        assertFalse(out.success)
        // The error is expected to end with the route name and its status, here api 403.
        assertTrue(out.error, out.error.endsWith("api=api 403"))
        // Exactly one request: the refusal at the first route ends provisioning with no attempt on
        // another route.
        assertEquals(1, WarpApi.requests().size - before)
        assertEquals("device_id = \"\"\n", File(app.filesDir, "aether.toml").readText())
    }
}
