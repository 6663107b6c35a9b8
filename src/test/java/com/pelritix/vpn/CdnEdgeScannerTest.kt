/*
 * Runs CdnEdgeScanner over two loopback edges, with the Internet helper serving TLS on the
 * configured edge port. It checks that only the edge that carries traffic is reported, kept as
 * verified in CdnCollection and saved in CdnPairs.
 */
package com.pelritix.vpn

import android.content.Context
import com.pelritix.stubs.Internet
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A CDN edge scan over given edges, with the real check through the Quavinor tunnel stand-in. */
@RunWith(RobolectricTestRunner::class)
class CdnEdgeScannerTest {

    @Test fun scanReportsAndKeepsTheEdgeThatCarriesTraffic() {
        Internet.start()
        val app = RuntimeEnvironment.getApplication()
        // The stand-in edge is the origin's TLS side; nothing listens on 127.0.0.2.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putInt("cdn_edge_port", Internet.TLS_PORT).commit()
        val found = CopyOnWriteArrayList<CdnEdgeScanner.Edge>()
        // Options hold the edge IPs to try, the host name used toward them and the "op" key under
        // which CdnCollection lists the results.
        val options = CdnEdgeScanner.Options(listOf("127.0.0.1", "127.0.0.2"), "edge.test", "op")

        val edges = CdnEdgeScanner.scan(app, options, { found.add(it) }, {})

        // The failure message includes the scanned edges and the connection log, so a failed run
        // shows why.
        assertEquals("$edges ${ConnectionLog.snapshot()}", listOf("127.0.0.1"), edges.filter { it.realOk }.map { it.ip })
        assertFalse(edges.single { it.ip == "127.0.0.2" }.usable)
        assertEquals("127.0.0.1", found.last { it.realOk }.ip)
        assertEquals(listOf("127.0.0.1"), CdnCollection.list(app, "op", CdnCollection.Kind.VERIFIED).map { it.ip })
        assertEquals(listOf("127.0.0.1"), CdnPairs.load(app).map { it.ip })
    }
}
