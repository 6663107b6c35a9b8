/*
 * Robolectric tests of what the application sets up at start and of the helpers it relies on.
 * These cover the default uncaught exception handler, AppLanguage and Strings, the profiled
 * settings view, ConnectionLog redaction, and CrashGuard's stored report and crash-loop limit. The
 * first test only reads state that exists before any test code runs. Crash tests go through
 * crash(), which clears CrashGuard's handling flag and blocks System.exit with a SecurityManager.
 * It then calls the installed handler and removes the manager afterwards.
 */
package com.pelritix.vpn

import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.Permission

/** The start code, the language, crash capture and the settings and log rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun startCodeRunsBeforeTheLauncher() {
        // The handler must belong to CrashGuard; matching on the class name also accepts a nested
        // or anonymous class inside it.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.contains("CrashGuard"))
        assertEquals(app, AppLanguage.appContext)
        assertTrue(ConnectionLog.snapshot().any { it.contains("App started") && LogColorizer.classify(it) == LogLevel.OK })
        // Exactly one pending job may be scheduled, and it must target NanaProRefreshJob.
        val jobs = app.getSystemService(android.app.job.JobScheduler::class.java)!!.allPendingJobs
        assertEquals(NanaProRefreshJob::class.java.name, jobs.single().service.className)
    }

    @Test
    fun persianTextIsTranslatedAndRightToLeft() {
        // setQualifiers switches the configuration's locale for this test; the test sets it back
        // to en at the end.
        RuntimeEnvironment.setQualifiers("fa")
        assertEquals("fa", AppLanguage.current())
        // Translated text is wrapped in U+202B (right-to-left embedding) and U+202C (pop). The
        // formatted argument gets its own U+202A (left-to-right embedding), so the version number
        // keeps its left-to-right order.
        assertEquals("\u202Bورود\u202C", Strings.t("Log in"))
        assertEquals("\u202Bنسخه‌ی \u202A2.0\u202C در دسترس است\u202C", Strings.tf("Version %s is available", "2.0"))
        // The screens mirror: the app supports RTL, so the root's direction resolves to it.
        val root = AuthUi.root(app, AppAppearance.load(app)).apply { measure(0, 0) }
        assertEquals(android.view.View.LAYOUT_DIRECTION_RTL, root.layoutDirection)
        RuntimeEnvironment.setQualifiers("en")
        assertEquals("Log in", Strings.t("Log in"))
    }

    @Test
    fun chainedProfiledEditKeepsEveryPrefix() {
        // Every call in a chained edit must be stored under profile:default: plus the key, with
        // the bare key left absent. profiled().all returns the keys without the prefix, and the
        // removed key does not appear.
        app.profiled().edit().putInt("first", 1).putString("second", "two").remove("gone").commit()
        val raw = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        assertEquals("two", raw.getString("profile:default:second", null))
        assertNull(raw.getString("second", null))
        assertEquals(mapOf("first" to 1, "second" to "two"), app.profiled().all)
    }

    @Test
    fun loggedLinesHoldNoSecrets() {
        // The line carries a token, an email address and a public address, all of which must be
        // removed, and a loopback address with port that must be kept.
        ConnectionLog.record("login ok token=9f86d081884c7d659a2f user@mail.example via 203.0.113.7 on 127.0.0.1:1080")
        val line = ConnectionLog.snapshot().last()
        // The copy in connection.log on disk is checked as well as the in-memory snapshot.
        val disk = File(app.filesDir, "connection.log").readText()
        for (text in listOf(line, disk)) {
            assertFalse(text.contains("9f86d081884c7d659a2f"))
            assertFalse(text.contains("user@mail.example"))
            assertFalse(text.contains("203.0.113.7"))
            assertTrue(text.contains("127.0.0.1:1080"))
        }
        // nodeTag must give the same tag for the same input and must not reveal the scheme.
        assertEquals(LogRedactor.nodeTag("vless://a@b"), LogRedactor.nodeTag("vless://a@b"))
        assertFalse(LogRedactor.nodeTag("vless://a@b").contains("vless"))
    }

    @Test
    fun crashIsStoredRedactedShownAndNotified() {
        // Neither the recorded token nor the address in the exception message may appear in the
        // stored report.
        ConnectionLog.record("session token=abcdef0123456789abcdef")
        crash(IllegalStateException("boom at 198.51.100.9"))
        val report = CrashGuard.readReport(app)!!
        assertTrue(report.contains("IllegalStateException"))
        assertFalse(report.contains("198.51.100.9") || report.contains("abcdef0123456789abcdef"))
        val shown = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, shown.component!!.className)
        // getBooleanExtra falls back to false, so this fails if the fresh extra is missing.
        assertTrue(shown.getBooleanExtra("fresh", false))
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals(1, shadowOf(nm).allNotifications.size)
    }

    @Test
    fun crashLoopIsHeldBack() {
        val now = System.currentTimeMillis()
        // Three timestamps at the current time in crash/recent.txt are expected to hold the next
        // crash back from opening CrashActivity.
        File(app.filesDir, "crash").apply { mkdirs() }.resolve("recent.txt").writeText("$now\n$now\n$now")
        crash(RuntimeException("again"))
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    /** Runs the installed handler as a crash would; its final exit is turned into an exception. */
    private fun crash(error: Throwable) {
        // The handling flag is cleared by reflection so the handler does not find it left set by
        // an earlier call.
        CrashGuard::class.java.getDeclaredField("handling").apply { isAccessible = true }
            .let { (it.get(CrashGuard) as java.util.concurrent.atomic.AtomicBoolean).set(false) }
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // The SecurityException from the blocked exit is swallowed, and any other throwable
            // from the handler fails the test.
            handler.uncaughtException(Thread.currentThread(), error)
        } catch (_: SecurityException) {
        } finally {
            // Removing the manager in finally restores normal exits for the tests that follow.
            @Suppress("DEPRECATION")
            System.setSecurityManager(null)
        }
    }
}
