/*
 * Robolectric tests of three reporting paths, each against the BackendServer from TestEnv.start(),
 * with network lookups shadowed by ShadowNetworkLookup. The crash test writes a report file and
 * sends it from CrashActivity. The national test points the domestic and foreign URL lists at
 * local endpoints. The usage test flushes byte totals across sessions. Each test checks its result
 * on the server.
 */
package com.pelritix.vpn

import android.content.Context
import android.content.Intent
import com.pelritix.stubs.BackendServer
import com.pelritix.stubs.Internet
import com.pelritix.stubs.ShadowNetworkLookup
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sending a crash report, the national network report and the usage report. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNetworkLookup::class])
class ReportsTest {

    private lateinit var server: BackendServer
    private val app get() = TestEnv.app

    @Before fun setUp() { server = TestEnv.start() }

    @Test fun crashScreenSendsTheReport() {
        TestEnv.signIn(server, "frank")
        val report = "time: 2026-01-02 03:04:05 UTC\nexception: java.lang.IllegalStateException: boom\n"
        // The report goes where CrashActivity is expected to read it: crash/last_crash.txt under
        // filesDir.
        File(app.filesDir, "crash").apply { mkdirs() }.resolve("last_crash.txt").writeText(report)
        val a = Robolectric.buildActivity(CrashActivity::class.java, Intent(app, CrashActivity::class.java)).setup().get()
        TestEnv.click(a, "SEND REPORT")
        // The button reads SENT once the upload ends, and the server must then hold exactly one
        // log for frank.
        assertTrue(TestEnv.idleUntil { TestEnv.text(a, "SENT") != null })
        assertTrue(server.logs("frank").single().contains("IllegalStateException: boom"))
        assertTrue(CrashGuard.isSent(a))
    }

    @Test fun restrictedNationalNetIsReported() {
        Internet.start()
        TestEnv.online()
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("DOMESTIC_URLS", (1..4).joinToString(",") { "http://127.0.0.1:${Internet.HTTP_PORT}/$it" })
            .putString("FOREIGN_URLS", "http://127.0.0.1:1/")
            .commit()
        val token = TestEnv.signIn(server, "gina")
        NationalNetReporter.checkAndReport(app, token)
        assertTrue(TestEnv.idleUntil(30_000) { server.nationalReports().isNotEmpty() })
        val sent = server.nationalReports().single()
        assertEquals("restricted", sent.getString("state"))
        assertEquals("gina", sent.getString("username"))
        assertEquals(3, sent.getJSONArray("domestic").length())
    }

    @Test fun usageReportsAddUpOnTheServer() {
        TestEnv.signIn(server, "hana")
        val settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // Waits up to 30 seconds for the flush callback, which sets the local done flag captured
        // by the lambda.
        fun flush(total: Long) {
            var done = false
            UsageReporter.flush(app, total) { done = true }
            assertTrue(TestEnv.idleUntil(30_000) { done })
        }
        UsageReporter.beginSession(app)
        // Totals within one session are cumulative: flushing 5,000,000 then 8,000,000 must leave
        // the server at 8,000,000, not 13,000,000.
        for (total in listOf(5_000_000L, 8_000_000L)) {
            flush(total)
            assertEquals(total, server.usage("hana"))
        }
        // A session ends with the backend down; the next one's flush reports it and its own bytes.
        val base = settings.getString("AUTH_API_BASE", null)
        UsageReporter.beginSession(app)
        // With the base URL on port 1 the flush cannot reach the server, but its callback must
        // still fire.
        settings.edit().putString("AUTH_API_BASE", "http://127.0.0.1:1").commit()
        flush(3_000_000L)
        settings.edit().putString("AUTH_API_BASE", base).commit()
        UsageReporter.beginSession(app)
        flush(1_000_000L)
        // 8,000,000 from the first session, plus 3,000,000 sent late, plus 1,000,000 gives
        // 12,000,000.
        assertEquals(12_000_000L, server.usage("hana"))
    }
}
