/*
 * Checks TorBridgeRefresh and TorPreflight against loopback sockets. A JSON bridge manifest served
 * from the MANIFEST_URL setting is fetched once, cached to bridge_manifest.json and merged with
 * built-in lines. TCP reachability is then judged for bridge lines and for DIRECTORY_AUTHORITIES
 * entries. A listening ServerSocket plays a live endpoint, and a port that was bound and then
 * closed plays a dead one.
 */
package com.pelritix.vpn

import android.content.Context
import com.pelritix.stubs.LoopbackTls
import com.pelritix.stubs.TorManifest
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Bridge manifest refresh and cache, bridge and direct reachability. */
@RunWith(RobolectricTestRunner::class)
class TorHelpersTest {
    @Test
    fun manifestRefreshedCachedAndBridgesProbed() {
        LoopbackTls.trust()
        val app = RuntimeEnvironment.getApplication()
        val settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The socket stays open for the whole block, so its loopback port accepts connects for
        // both the bridge and the authority checks.
        ServerSocket(0, 8, InetAddress.getLoopbackAddress()).use { bridge ->
            val closed = ServerSocket(0).run { close(); localPort }
            val fp = "0123456789ABCDEF0123456789ABCDEF01234567"
            val up = "obfs4 127.0.0.1:${bridge.localPort} $fp cert=Zm9v iat-mode=0"
            val down = "obfs4 127.0.0.1:$closed $fp cert=YmFy iat-mode=0"
            // 300 ';' escape to 600 bytes of SOCKS arguments: over Tor's 510.
            val oversized = "obfs4 127.0.0.1:1 $fp cert=" + ";".repeat(300)
            val builtIn = "obfs4 192.0.2.1:443 $fp cert=YnVpbHQ iat-mode=0"
            val manifest = JSONObject()
                .put("obfs4", JSONArray(listOf(up, down, oversized)))
                .put("webtunnel", JSONArray(listOf("obfs4 127.0.0.1:2 $fp cert=eA")))
            settings.edit().putString("MANIFEST_URL", TorManifest.serve(manifest.toString())).commit()

            TorBridgeRefresh.refreshIfStale(app)
            // The expected list shows the oversized line dropped, the up and down lines kept in
            // manifest order, and the built-in line after them.
            assertEquals(listOf(up, down, builtIn), TorBridgeRefresh.linesFor("obfs4", listOf(builtIn)))
            // The webtunnel entry holds an obfs4 line, and the test expects only the built-in line
            // back for that transport.
            assertEquals(listOf(builtIn), TorBridgeRefresh.linesFor("webtunnel", listOf(builtIn)))
            assertEquals(manifest.toString(), File(app.filesDir, "bridge_manifest.json").readText())
            TorBridgeRefresh.refreshIfStale(app)
            assertEquals("a fresh cache is not fetched again", 1, TorManifest.fetches())

            assertTrue(TorPreflight.bridgeLooksReachable(listOf(up)))
            assertFalse(TorPreflight.bridgeLooksReachable(listOf(down)))
            // The refused port comes first, so true here means a later entry is tried when the
            // first one fails.
            settings.edit().putString("DIRECTORY_AUTHORITIES", "127.0.0.1:$closed,127.0.0.1:${bridge.localPort}").commit()
            assertTrue(TorPreflight.directLooksReachable())
            settings.edit().putString("DIRECTORY_AUTHORITIES", "127.0.0.1:$closed").commit()
            assertFalse(TorPreflight.directLooksReachable())
        }
    }
}
