/*
 * Robolectric tests that drive LoginActivity against the BackendServer from TestEnv.start(). The
 * server holds one account valid for another day and one that expired a minute ago. submit() fills
 * the form and waits for an outcome, then returns the activity for checks on SessionManager, the
 * started intent and the server's call counts. The update gate is tested by publishing a manifest
 * at AppUpdater.MANIFEST_PATH before launch.
 */
package com.pelritix.vpn

import android.widget.EditText
import com.pelritix.stubs.BackendServer
import java.time.Instant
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

/** Signing in and the minimum-version gate, through LoginActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private lateinit var server: BackendServer

    @Before fun setUp() {
        server = TestEnv.start()
        // 86,400 seconds is one day; bob's expiry lies 60 seconds in the past.
        server.addAccount("alice", "pw-alice", Instant.now().plusSeconds(86_400), false)
        server.addAccount("bob", "pw-bob", Instant.now().minusSeconds(60), false)
    }

    private fun launch(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /** Opens the form, types the credentials, taps "Log in" and waits for the answer. */
    private fun submit(user: String, password: String): LoginActivity {
        val a = launch()
        assertTrue(TestEnv.idleUntil { TestEnv.text(a, "Log in") != null })
        // The first EditText is the username and the second the password.
        val (name, pass) = TestEnv.views(a.window.decorView).filterIsInstance<EditText>()
        name.setText(user)
        pass.setText(password)
        TestEnv.click(a, "Log in")
        // The result is ignored: the wait ends when the activity finishes or when Log in is
        // enabled again, and callers assert which of these happened.
        TestEnv.idleUntil { a.isFinishing || TestEnv.text(a, "Log in")?.isEnabled == true }
        return a
    }

    @Test fun goodCredentialsSaveTheSessionAndOpenMain() {
        val a = submit("alice", "pw-alice")
        assertTrue(a.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        val token = SessionManager.getToken(a)
        assertTrue(token != null && server.tokenValid(token))
        assertEquals("alice", SessionManager.getUsername(a))
        assertNotNull(SessionManager.getAccountExpiresAt(a))
    }

    @Test fun refusalsShowTheirMessage() {
        // The first two messages come from the server's refusals; the third comes from the empty
        // password.
        val cases = listOf(
            Triple("alice", "wrong", "نام کاربری یا رمز عبور اشتباه است"),
            Triple("bob", "pw-bob", "اعتبار حساب شما به پایان رسیده است"),
            Triple("alice", "", "Please enter your username and password"),
        )
        for ((user, password, message) in cases) {
            val a = submit(user, password)
            assertFalse(a.isFinishing)
            assertNotNull(message, TestEnv.text(a, message))
            assertFalse(SessionManager.hasSession(a))
        }
        // The empty field never reached the server.
        assertEquals(2, server.calls("/login.php"))
    }

    @Test fun storedSessionSkipsTheForm() {
        // With a session already stored, launch must finish at once and start MainActivity without
        // fetching the update manifest.
        TestEnv.signIn(server)
        val a = launch()
        assertTrue(a.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertEquals(0, server.calls(AppUpdater.MANIFEST_PATH))
    }

    @Test fun requiredUpdateHoldsTheFormUntilCheckAgainPasses() {
        // A min_version of 99.0 is expected to be above the app's version, so the form stays
        // hidden.
        server.publish(AppUpdater.MANIFEST_PATH, """{"min_version":"99.0","download":"${server.baseUrl()}/app.apk"}""")
        val a = launch()
        assertTrue(TestEnv.idleUntil { TestEnv.text(a, "Update required") != null })
        assertTrue(TestEnv.text(a, "Log in") == null)

        // min_version 0 lets any version through; Check again refetches, making two manifest calls
        // in all.
        server.publish(AppUpdater.MANIFEST_PATH, """{"min_version":"0"}""")
        TestEnv.click(a, "Check again")
        assertTrue(TestEnv.idleUntil { TestEnv.text(a, "Log in") != null })
        assertEquals(2, server.calls(AppUpdater.MANIFEST_PATH))
    }
}
