package com.pelritix.vpn

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelritix.stubs.BackendServer
import com.pelritix.stubs.FakeAndroidKeyStore
import com.pelritix.stubs.Internet
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Shared test setup: the keystore stand-in, a fresh backend stand-in that AuthApi's
 * "AUTH_API_BASE" setting points at, NationalNetProbe's sites on the stand-in origin, the
 * stand-ins' nativeLibraryDir, and helpers to sign in, go online, run the paused main looper
 * and find views by their text.
 */
object TestEnv {

    private var backend: BackendServer? = null

    val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Installs the keystore, stops the previous test's backend and starts a fresh one, and
     * forgets the session a former test left in SessionManager's memory.
     */
    fun start(): BackendServer {
        FakeAndroidKeyStore.install()
        backend?.stop()
        val server = BackendServer.start().also { backend = it }
        app.applicationInfo.nativeLibraryDir = File("stubs/bin").absolutePath
        // AuthApi's backend, and NationalNetProbe's sites on the stand-in origin (a VPN connect
        // probes them), so nothing dials outside.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("AUTH_API_BASE", server.baseUrl())
            .putString("DOMESTIC_URLS", "http://127.0.0.1:${Internet.HTTP_PORT}/domestic")
            .putString("FOREIGN_URLS", "http://127.0.0.1:${Internet.HTTP_PORT}/foreign")
            .commit()
        AuthApi.init(app)
        // SessionManager keeps its encrypted prefs in a static; a new test has new files.
        SessionManager::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
        return server
    }

    /** Adds [user] to [server] and stores a session for it, as a sign-in does; returns the token. */
    fun signIn(server: BackendServer, user: String = "tester", nanaPremium: Boolean = false): String {
        server.addAccount(user, "secret-$user", null, nanaPremium)
        val token = server.login(user, "secret-$user")!!
        check(SessionManager.saveSession(app, user, token, null)) { "session not saved" }
        return token
    }

    /**
     * Puts the device on Wi-Fi with internet (Robolectric's default network has no INTERNET
     * capability). AuthApi then routes through that Network: list ShadowNetworkLookup in
     * @Config(shadows = [...]).
     */
    fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs the main looper while background threads work, until [done] holds or time is up. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }

    /** Every view under [root], depth first. */
    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The shown TextView whose text is [text] on [activity]'s screen, if any. */
    fun text(activity: Activity, text: String): TextView? =
        views(activity.window.decorView).filterIsInstance<TextView>()
            .firstOrNull { it.text.toString() == text && it.isShown }

    /** Clicks the view showing [text]; fails when it is not on screen. */
    fun click(activity: Activity, text: String) {
        checkNotNull(text(activity, text)) { "no \"$text\" on screen" }.performClick()
    }
}
