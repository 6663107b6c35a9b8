package com.pelritix.vpn

import com.pelritix.stubs.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J4 session check and sign-out, J5 change password, J19 NanaPro access and node list. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    private lateinit var server: BackendServer
    private val app get() = TestEnv.app

    @Before fun setUp() { server = TestEnv.start() }

    private fun <T : Any> await(call: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        call { result = it }
        assertTrue(TestEnv.idleUntil { result != null })
        return result!!
    }

    @Test fun verifyThenSignOutEndsTheSessionOnBothSides() {
        val token = TestEnv.signIn(server, "carol", nanaPremium = true)
        val valid = await<AuthApi.VerifyResult> { AuthApi.verify(token, it) } as AuthApi.VerifyResult.Valid
        assertEquals("carol", valid.username)
        assertTrue(valid.nanaPremium)
        assertTrue(await<Boolean> { NanaProAccess.refresh(app, 0L, it) })

        // Sign-out as the settings screen does it.
        SessionManager.clearSession(app)
        AuthApi.logout(token)
        assertTrue(TestEnv.idleUntil { !server.tokenValid(token) })
        assertFalse(SessionManager.hasSession(app))
        assertFalse(NanaProAccess.isAllowed(app))
        assertEquals(AuthApi.VerifyResult.Invalid, await<AuthApi.VerifyResult> { AuthApi.verify(token, it) })
    }

    @Test fun changePasswordNeedsTheCurrentOne() {
        val token = TestEnv.signIn(server, "dave")
        assertEquals(
            AuthApi.ChangePasswordResult.Failed("invalid_credentials"),
            await<AuthApi.ChangePasswordResult> { AuthApi.changePassword(token, "guess", "new-pw", it) },
        )
        assertEquals(
            AuthApi.ChangePasswordResult.Success,
            await<AuthApi.ChangePasswordResult> { AuthApi.changePassword(token, "secret-dave", "new-pw", it) },
        )
        assertTrue(server.login("dave", "new-pw") != null)
        assertEquals(
            AuthApi.ChangePasswordResult.SessionInvalid,
            await<AuthApi.ChangePasswordResult> { AuthApi.changePassword("stale", "new-pw", "x", it) },
        )
    }

    @Test fun nodeListOnlyWhileTheAccountHasNanaPro() {
        server.setNodes("vless://id-1@127.0.0.1:8443?type=ws&security=tls&host=edge.test&path=/ws#one\n")
        TestEnv.signIn(server, "erin", nanaPremium = false)
        assertEquals(0, await<Int> { NanaProSubscription.refreshIfDue(app, force = true, onDone = it) })
        assertTrue(NanaProSubscription.nodes(app).isEmpty())
        assertFalse(NanaProAccess.isAllowed(app))

        server.setNanaPremium("erin", true)
        assertEquals(1, await<Int> { NanaProSubscription.refreshIfDue(app, force = true, onDone = it) })
        assertEquals("id-1", NanaProSubscription.nodes(app).single().credential)

        // Revoked on the server: the cached list goes with the entitlement.
        server.setNanaPremium("erin", false)
        assertFalse(await<Boolean> { NanaProAccess.refresh(app, 0L, it) })
        assertTrue(NanaProSubscription.nodes(app).isEmpty())
    }
}
