package com.pelritix.stubs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.pelritix.vpn.ConnectionLog
import com.pelritix.vpn.DnsProProfiles
import com.pelritix.vpn.LoginActivity
import com.pelritix.vpn.MainActivity
import com.pelritix.vpn.OrbitDialView
import com.pelritix.vpn.PelriTixVpnService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * The start example (README's start command): it does the host's part and no more. It starts the
 * stand-ins (the internet, the backend with one account and its NanaPro node, the DNS tunnel's far
 * side, the WARP registration API, the Android Keystore, the TUN device), points the app's settings
 * and nativeLibraryDir at them, launches the launcher activity, runs the main looper while the app's
 * own code works, saves a screenshot of each screen to target/start/ and prints the app's log.
 * It signs nobody in unless asked to act as a user: -Dstart.user=demo -Dstart.password=demo-pass
 * types those into the form and presses its button; -Dstart.connect=true then imports the far side's
 * DNS tunnel config and taps the dial, and the run starts the VPN service as the host would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w400dp-h800dp-xhdpi",
    shadows = [ShadowVpnServiceBuilder::class, ShadowTun2SocksJniLoader::class, ShadowNativeCore::class],
)
class StartRun {
    private val domain = "t.example.test"
    private val key = "0123456789abcdef".repeat(4)

    @Test
    fun start() {
        Internet.start()
        LoopbackTls.trust()
        FakeAndroidKeyStore.install()
        val backend = BackendServer.start()
        backend.addAccount("demo", "demo-pass", java.time.Instant.now().plusSeconds(30L * 86_400), false)
        val nodeId = UUID.randomUUID().toString()
        val node = NanaNode.start("vless", nodeId, "/ws")
        backend.setNodes("vless://$nodeId@127.0.0.1:${node.localPort}?type=ws&path=%2Fws#demo")
        val far = Far.socks(domain, key, "", "")
        val warpApi = WarpApi.start()
        ShadowVpnServiceBuilder.grantVpnConsent()

        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.nativeLibraryDir = File("stubs/bin").absolutePath
        val origin = "http://127.0.0.1:${Internet.HTTP_PORT}/"
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("AUTH_API_BASE", backend.baseUrl())
            .putString("DOMESTIC_URLS", origin).putString("FOREIGN_URLS", origin)
            .putString("mtu_probe_resolver", far.resolver())
            .putString("ech_roster_candidates", "")
            .putString("API_PRIMARY", warpApi).putString("API_LEGACY", warpApi).putString("API_EDGES", "127.0.0.1")
            .commit()
        println("backend stand-in at ${backend.baseUrl()} (account demo / demo-pass)")

        var activity: Activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idle(4_000)
        shot(activity, "1-launcher")

        val user = System.getProperty("start.user")
        if (user != null) {
            val fields = views(activity.window.decorView).filterIsInstance<EditText>()
            fields[0].setText(user)
            fields[1].setText(System.getProperty("start.password").orEmpty())
            views(activity.window.decorView).filterIsInstance<TextView>()
                .first { it !is EditText && it.hasOnClickListeners() && it.text.toString() == "Log in" }
                .performClick()
            idle(4_000)
            shadowOf(app).nextStartedActivity?.let { next ->
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(next.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(cls, next).setup().get()
                idle(4_000)
            }
            shot(activity, "2-after-sign-in")
        }

        if (System.getProperty("start.connect") == "true" && activity is MainActivity) {
            DnsProProfiles.createManual(app, "Demo tunnel", domain, key, resolvers = listOf(far.resolver()))
            views(activity.window.decorView).filterIsInstance<OrbitDialView>().single().performClick()
            idle(1_000)
            val service = Robolectric.buildService(PelriTixVpnService::class.java).create()
            var startId = 0
            while (true) {
                val intent: Intent = shadowOf(app).nextStartedService ?: break
                service.withIntent(intent).startCommand(0, ++startId)
            }
            val end = System.currentTimeMillis() + 90_000
            while (System.currentTimeMillis() < end && MainActivity.vpnState == OrbitDialView.State.CONNECTING) idle(500)
            idle(2_000)
            println("VPN state: ${MainActivity.vpnState}")
            shot(activity, "3-after-connect")
            service.withIntent(Intent(MainActivity.ACTION_DISCONNECT).setClass(app, PelriTixVpnService::class.java))
                .startCommand(0, ++startId)
            idle(3_000)
        }

        println("---- app log ----")
        ConnectionLog.snapshot().forEach(::println)
        far.stop()
        backend.stop()
    }

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // The paused main looper's clock moves only as the host lets it, as real time passes.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun shot(activity: Activity, name: String) {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val file = File("target/start/$name.png").apply { parentFile.mkdirs() }
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath} (${activity.javaClass.simpleName})")
    }
}
