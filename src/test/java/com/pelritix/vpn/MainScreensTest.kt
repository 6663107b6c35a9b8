/*
 * Robolectric tests that drive MainActivity's screens through their visible controls, against the
 * backend that TestEnv.start() brings up for each test. setUp also resets the reported VPN state
 * to DISCONNECTED. open() signs the user in before the activity is built, so every screen starts
 * with a session. Controls are found by walking the decor view and keeping only shown views, then
 * clicked through tap(). Timers advance with pass(), while background work is awaited with
 * TestEnv.idleUntil. Results are read back from views, the clipboard, the settings
 * SharedPreferences, the application shadow's started services and activities, and the server.
 */
package com.pelritix.vpn

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.pelritix.stubs.BackendServer
import com.pelritix.stubs.Far
import com.pelritix.stubs.Internet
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import java.time.Duration

/** The dashboard, logs (also opened by intent), split tunnel, scan, edit dialog and settings: MainActivity's screens as a user drives them. */
@RunWith(RobolectricTestRunner::class)
class MainScreensTest {

    private lateinit var server: BackendServer
    private val app get() = TestEnv.app

    @Before fun setUp() {
        server = TestEnv.start()
        // The state is set on MainActivity's companion, not on an activity instance, so a
        // CONNECTED report from one test would otherwise carry into the next; the
        // disconnected-description test depends on this reset.
        MainActivity.reportVpnState(OrbitDialView.State.DISCONNECTED)
    }

    /**
     * The sign-in runs inside the Intent's also block, so the session exists before buildActivity
     * creates the activity. setup() takes it through create, start and resume, and the controller
     * is returned so a test can pause and resume it.
     */
    private fun open(user: String = "erin") =
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).also { TestEnv.signIn(server, user) }).setup()

    /**
     * isShown is true only when the view and all its ancestors are visible, so controls of screens
     * still in the tree but hidden are never picked.
     */
    private fun shown(a: Activity) = TestEnv.views(a.window.decorView).filter { it.isShown }

    /** Taps the shown control whose text or description is [label]. */
    private fun tap(a: Activity, label: String) = shown(a).first {
        // A view matches on either its TextView text or its contentDescription. first throws
        // NoSuchElementException when no clickable shown view matches, so a missing control fails
        // the test at the tap itself.
        it.hasOnClickListeners() && ((it as? TextView)?.text?.toString() == label || it.contentDescription == label)
    }.performClick()

    /** Lets [ms] of the paused main looper's time pass, so timers (the dashboard tick, the log refresh) run. */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun dashboardDialDrivesTheServiceAndTheBarOpensEachScreen() {
        val a = open().get()
        val dial = shown(a).filterIsInstance<OrbitDialView>().single()
        // The dial asks for VPN consent first, then sends "connect" to the service.
        dial.performClick()
        // The consent request is expected as an activity started for result; answering it with
        // RESULT_OK is what lets the connect intent go out.
        val consent = shadowOf(a).nextStartedActivityForResult
        assertNotNull(consent)
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // Robolectric records startService calls on the application shadow; nextStartedService
        // pops the oldest one not yet taken.
        val connect = shadowOf(app as android.app.Application).nextStartedService
        assertEquals(MainActivity.ACTION_CONNECT, connect.action)
        assertEquals(MainActivity.VPN_SERVICE_CLASS, connect.component!!.className)
        // The dial must read CONNECTING as soon as the request is sent, before any state report
        // arrives.
        assertEquals(OrbitDialView.State.CONNECTING, dial.state)
        MainActivity.reportVpnState(OrbitDialView.State.CONNECTED)
        // The CONNECTED report only reaches the dial when the dashboard's timer runs, so 1100 ms
        // of looper time passes first; the test therefore expects that tick to come within that
        // span.
        pass(1_100)
        assertEquals(OrbitDialView.State.CONNECTED, dial.state)
        // A click while CONNECTED is expected to send ACTION_DISCONNECT to the service.
        dial.performClick()
        assertEquals(MainActivity.ACTION_DISCONNECT, shadowOf(app as android.app.Application).nextStartedService.action)

        // Each bar button opens a screen whose back control reads "‹  " plus the title. Tapping
        // that back control must bring back exactly one shown OrbitActionBar, which proves the
        // dashboard returned.
        for ((button, title) in listOf("LOG" to "Logs", "SPLIT" to "Split tunnel", "SCAN" to "Scan")) {
            tap(a, button)
            assertNotNull(title, TestEnv.text(a, "‹  $title"))
            tap(a, "‹  $title")
            assertNotNull(shown(a).filterIsInstance<OrbitActionBar>().singleOrNull())
        }
    }

    @Test fun dialDescribesItsDisconnectedStateBeforeAnyChange() {
        val dial = shown(open().get()).filterIsInstance<OrbitDialView>().single()
        // This relies on setUp's DISCONNECTED report, since no state change has happened on this
        // dial.
        assertEquals("Disconnected. Tap to connect.", dial.contentDescription)
    }

    /**
     * NATIVE mode makes Bitmap and Canvas draw with real graphics, so the draw below runs the
     * backdrop's drawing code instead of a shadow.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun backdropDrawsAgainAfterADetachAndReattachAtTheSameSize() {
        val a = open().get()
        val backdrop = shown(a).filterIsInstance<OrbitBackdrop>().single()
        val parent = backdrop.parent as ViewGroup
        // Back at the same size, so no onSizeChanged rebuilds what the detach released.
        parent.removeView(backdrop)
        parent.addView(backdrop, 0)
        // Lets any work queued by the re-attach run before drawing.
        shadowOf(Looper.getMainLooper()).idle()
        // There is no assertion; the test passes if draw completes without throwing. createBitmap
        // throws on a zero width or height, so the backdrop must keep its laid-out size across the
        // reattach.
        backdrop.draw(Canvas(Bitmap.createBitmap(backdrop.width, backdrop.height, Bitmap.Config.ARGB_8888)))
    }

    @Test fun logsScreenFiltersByTabAndLevelAndCopiesTheRedactedLog() {
        // One line has only success wording and the other reports a failure and carries a token,
        // so the level filters and redaction each have something to tell apart.
        ConnectionLog.record("front listening on 127.0.0.1:1080 · apps ok=3 failed=0 REFUSED=0")
        ConnectionLog.record("upstream failed: token=abcdef0123456789 refused")
        // CrashActivity's "open the app" goes through the launcher and lands on the logs screen.
        TestEnv.signIn(server, "erin")
        // LoginActivity gets the open-logs extra and is expected to start MainActivity; that
        // started intent is what builds the activity under test.
        val launcher = Intent(app, LoginActivity::class.java).putExtra(CrashGuard.EXTRA_OPEN_LOGS, true)
        val main = shadowOf(Robolectric.buildActivity(LoginActivity::class.java, launcher).setup().get()).nextStartedActivity
        val a = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        assertTrue(a.showingLogs)
        // The events view is taken as the first selectable TextView shown, which separates it from
        // the tabs and buttons.
        val events = shown(a).filterIsInstance<TextView>().first { it.isTextSelectable }
        assertTrue(TestEnv.idleUntil { events.text.contains("upstream failed") })
        assertTrue(events.text.contains("listening"))
        // The token recorded above must not reach the screen.
        assertFalse(events.text.contains("abcdef0123456789"))

        // The level control is tapped through its labels in turn. After WARNINGS+, the line with
        // only success wording must drop out while the failure stays.
        tap(a, "ALL LEVELS")
        tap(a, "WARNINGS+")
        assertTrue(events.text.contains("upstream failed") && !events.text.contains("listening"))
        tap(a, "ERRORS")
        // The test expects neither recorded line under CORE with the level now chosen, so the
        // empty-state text shows.
        tap(a, "CORE")
        assertEquals("No log lines yet", events.text.toString())
        // Back to APP so that lines recorded later can show.
        tap(a, "APP")

        // While paused, a new line must stay hidden through 1600 ms of timer time and a further
        // 500 ms of idling.
        tap(a, "PAUSE")
        ConnectionLog.record("while paused: stall detected")
        pass(1_600)
        // The predicate never holds, so this just idles until its 500 limit; the false result is
        // ignored.
        TestEnv.idleUntil(500) { false }
        assertFalse(events.text.contains("while paused"))
        tap(a, "RESUME")
        // Each poll advances 800 ms of looper time so the refresh timer fires while waiting.
        assertTrue(TestEnv.idleUntil { pass(800); events.text.contains("while paused") })

        // The copy must hold both recorded lines and still lack the token.
        tap(a, "COPY")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("upstream failed") && clip.contains("front listening"))
        assertFalse(clip.contains("abcdef0123456789"))
    }

    @Test fun splitTunnelListsChosenFirstFiltersAndKeepsTheChoice() {
        val pm = shadowOf(app.packageManager)
        // The labels mix case so that the expected order shows sorting ignores case: Alpha, beta,
        // Mid. zeta comes first only because it is already chosen.
        for ((pkg, label) in listOf("org.zeta" to "zeta", "org.alpha" to "Alpha", "org.mid" to "Mid", "org.beta" to "beta")) {
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
        }
        // Choosing org.zeta ahead of time, in the plain settings file under KEY_SPLIT_APPS, is
        // what lifts it to the top of the list.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putStringSet(MainActivity.KEY_SPLIT_APPS, setOf("org.zeta")).commit()
        val a = open().get()
        tap(a, "SPLIT")
        // The list fills in after the screen opens; the wait ends at four boxes, which is the
        // count of installed packages the test expects.
        assertTrue(TestEnv.idleUntil { shown(a).filterIsInstance<CheckBox>().size == 4 })
        assertEquals(listOf("zeta", "Alpha", "beta", "Mid"), shown(a).filterIsInstance<CheckBox>().map { it.text.toString() })

        // The upper-case filter BE matches only beta, so the filter ignores case.
        shown(a).filterIsInstance<EditText>().single().setText("BE")
        assertEquals(listOf("beta"), shown(a).filterIsInstance<CheckBox>().map { it.text.toString() })
        // Checking beta adds its package to the saved set without dropping org.zeta, even though
        // the filter hides it.
        shown(a).filterIsInstance<CheckBox>().single().performClick()
        val kept = app.getSharedPreferences("settings", Context.MODE_PRIVATE).getStringSet(MainActivity.KEY_SPLIT_APPS, null)
        assertEquals(setOf("org.zeta", "org.beta"), kept)
    }

    @Test fun scanScreenListsTheResolverAndTheEdgeThatAnswer() {
        // The server is started with the same domain and 64-hex-character key as the profile
        // below, and the finally block stops it even when an assertion fails.
        val far = Far.socks("t.example.com", "ab".repeat(32), "", "")
        try {
            DnsProProfiles.createManual(app, "far", "t.example.com", "ab".repeat(32))
            val a = open().get()
            tap(a, "SCAN")
            // Destructuring takes the first two EditTexts: the list to scan, then the second field
            // that the edge scan fills with a hostname.
            val (list, second) = shown(a).filterIsInstance<EditText>()
            list.setText(far.resolver())
            tap(a, "START")
            // The scan gets up to 30 seconds to report one checked and one answered. The answering
            // resolver's row is tagged with the same string that was typed.
            assertTrue(TestEnv.idleUntil(30_000) { TestEnv.text(a, "Scan finished: 1 of 1 checked, 1 answered") != null })
            assertTrue(shown(a).any { it.tag == far.resolver() })

            // The stand-in edge is the origin's TLS side.
            app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("cdn_edge_port", Internet.TLS_PORT).commit()
            // cdn_edge_port is written before the mode switch and START, so the edge scan probes
            // that port.
            tap(a, "CDN EDGES")
            list.setText("127.0.0.1")
            second.setText("edge.test")
            tap(a, "START")
            assertTrue(TestEnv.idleUntil(30_000) { TestEnv.text(a, "Edge scan finished: 1 usable") != null })
            // Edge rows are tagged as the first field, an @, then the second field.
            assertTrue(shown(a).any { it.tag == "127.0.0.1@edge.test" })
        } finally {
            far.stop()
        }
    }

    @Test fun editDialogCreatesAProfileThatTheConfigsScreenListsAndExports() {
        val a = open().get()
        tap(a, "CONFIGS")
        tap(a, "NEW")
        // NEW opens an AlertDialog whose three EditTexts are, in order, name, domain and key.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val (name, domain, key) = TestEnv.views(dialog.window!!.decorView).filterIsInstance<EditText>()
        name.setText("Home")
        domain.setText("t.example.com")
        key.setText("not-a-key")
        // With an invalid key, the positive button must leave the dialog showing and display the
        // length error, unlike AlertDialog's default dismissal on a positive click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        assertTrue(TestEnv.views(dialog.window!!.decorView).any { (it as? TextView)?.text.toString() == "The public key must be 64 hexadecimal characters" })
        // 64 hex characters, the length the error asks for.
        key.setText("ab".repeat(32))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idles the main looper so work left by the click finishes before the dialog and the store
        // are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        val p = DnsProProfiles.all(app).single()
        assertEquals("t.example.com" to "ab".repeat(32), p.domain to p.pubkey)
        // The configs list shows the new profile's name after a bullet.
        assertNotNull(TestEnv.text(a, "● Home"))

        // Its link imports back as the same profile.
        tap(a, "COPY LINK")
        val link = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // Copied links must use the app's own URI scheme.
        assertTrue(link.startsWith("nana-lastnet://"))
        // The first EditText on the configs screen takes the import. Importing the same link again
        // must not add a duplicate, and the result counts it as already saved.
        shown(a).filterIsInstance<EditText>().first().setText(link)
        tap(a, "IMPORT")
        assertEquals(1, DnsProProfiles.all(app).size)
        assertNotNull(TestEnv.text(a, "0 added, 1 already saved, 0 failed"))
    }

    @Test fun settingsShowTheAccountChangeThePasswordAndSignOut() {
        val a = open("frank").get()
        tap(a, "SETTINGS")
        // The settings screen must show the signed-in username.
        assertNotNull(TestEnv.text(a, "frank"))

        tap(a, "Change password")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val (current, fresh) = TestEnv.views(dialog.window!!.decorView).filterIsInstance<EditText>()
        // The current password entered for frank is secret-frank.
        current.setText("secret-frank")
        fresh.setText("new-secret")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Success is checked on the server: the new password must log in.
        assertTrue(TestEnv.idleUntil { server.login("frank", "new-secret") != null })

        // The token is read before sign-out clears the session; the server must then stop
        // accepting it.
        val token = SessionManager.getToken(a)!!
        tap(a, "Sign out")
        assertFalse(SessionManager.hasSession(a))
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(TestEnv.idleUntil { !server.tokenValid(token) })
    }

    @Test fun resumingWithARevokedSessionReturnsToSignIn() {
        val controller = open("gina")
        val a = controller.get()
        // Logging out through AuthApi revokes the token on the server while the local session
        // stays stored.
        AuthApi.logout(SessionManager.getToken(a)!!)
        // Waits until the server has received exactly one logout call.
        assertTrue(TestEnv.idleUntil { server.calls("/logout.php") == 1 })
        // A pause and resume must lead the activity to notice the revoked token: it must finish,
        // clear the session and start LoginActivity.
        controller.pause().resume()
        assertTrue(TestEnv.idleUntil { a.isFinishing })
        assertFalse(SessionManager.hasSession(a))
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
