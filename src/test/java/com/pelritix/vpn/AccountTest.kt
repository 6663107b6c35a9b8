/*
 * Robolectric tests that run against a local BackendServer started by TestEnv. Each test seeds an
 * account on the server and then drives MainActivity, AuthApi, NanaProSubscription or
 * NanaProAccess. TestEnv.idleUntil waits for the asynchronous result, and the test then checks
 * what SessionManager and NanaProAccess hold locally.
 */
package com.pelritix.vpn

import com.pelritix.stubs.BackendServer
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The session check, changing the password (the branches the settings screen test leaves) and NanaPro access. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    private lateinit var server: BackendServer
    private val app get() = TestEnv.app

    @Before fun setUp() { server = TestEnv.start() }

    /**
     * Turns a callback-style call into a return value. The callback stores its argument,
     * TestEnv.idleUntil runs until that happens, and the assertion fails the test if it never
     * does. T is bound to Any so that null can only mean "no result yet".
     */
    private fun <T : Any> await(call: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        call { result = it }
        assertTrue(TestEnv.idleUntil { result != null })
        return result!!
    }

    /**
     * The account is seeded with a week to run, NanaPro granted and 3,000,000 bytes of reported
     * usage. The assertions after setup expect MainActivity's start to bring the expiry, the usage
     * total and the NanaPro entitlement into local state.
     */
    @Test fun resumeVerifiesAndRefreshesTheAccount() {
        val expiry = Instant.now().plusSeconds(7 * 86_400)
        server.addAccount("carol", "pw-carol", expiry, true)
        val token = server.login("carol", "pw-carol")!!
        server.setNanaPremium("carol", true)
        SessionManager.saveSession(app, "carol", token, null)
        assertEquals(AuthApi.ReportResult.Accepted, await<AuthApi.ReportResult> { AuthApi.reportUsage(token, 3_000_000, it) })

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The expiry is compared in Instant.toString() form, the form in which SessionManager is
        // expected to hold it.
        assertTrue(TestEnv.idleUntil { SessionManager.getAccountExpiresAt(app) == expiry.toString() })
        assertEquals(3_000_000L, SessionManager.getUsageTotal(app))
        assertTrue(NanaProAccess.isAllowed(app))
    }

    @Test fun wrongCurrentPasswordIsRefusedAndSaid() {
        TestEnv.signIn(server, "dave")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The current password given here does not match the one TestEnv.signIn set, so the change
        // must be refused.
        a.changePassword("guess", "new-pw")
        assertTrue(TestEnv.idleUntil { TestEnv.text(a, "The current password is wrong") != null })
        // The old password still logs in on the server, which shows the refused change left the
        // account as it was.
        assertTrue(server.login("dave", "secret-dave") != null)
    }

    @Test fun nodeListOnlyWhileTheAccountHasNanaPro() {
        server.setNodes("vless://id-1@127.0.0.1:8443?type=ws&security=tls&host=edge.test&path=/ws#one\n")
        TestEnv.signIn(server, "erin", nanaPremium = false)
        // Without the entitlement, a forced refresh reports 0 nodes and leaves the cached list
        // empty.
        assertEquals(0, await<Int> { NanaProSubscription.refreshIfDue(app, force = true, onDone = it) })
        assertTrue(NanaProSubscription.nodes(app).isEmpty())
        assertFalse(NanaProAccess.isAllowed(app))

        server.setNanaPremium("erin", true)
        // After the server grants NanaPro, the same refresh yields the one vless node. Its
        // credential is the part of the link before '@'.
        assertEquals(1, await<Int> { NanaProSubscription.refreshIfDue(app, force = true, onDone = it) })
        assertEquals("id-1", NanaProSubscription.nodes(app).single().credential)

        // Revoked on the server: the cached list goes with the entitlement.
        server.setNanaPremium("erin", false)
        assertFalse(await<Boolean> { NanaProAccess.refresh(app, 0L, it) })
        assertTrue(NanaProSubscription.nodes(app).isEmpty())
    }
}
