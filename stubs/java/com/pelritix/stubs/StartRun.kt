package com.pelritix.stubs

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.pelritix.vpn.ConnectionLog
import com.pelritix.vpn.LoginActivity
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

/**
 * The start example (README's start command): it does the host's part and no more. It starts the
 * stand-ins (the internet, the backend with one account, the Android Keystore), points the app's
 * settings and nativeLibraryDir at them, launches the launcher activity, runs the main looper while
 * the app's own code works, saves a screenshot of each screen to target/start/ and prints the app's
 * log. It signs nobody in unless a user does: -Dstart.user=demo -Dstart.password=demo-pass types
 * those into the form and presses its button, as a user would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartRun {

    @Test
    fun start() {
        Internet.start()
        FakeAndroidKeyStore.install()
        val backend = BackendServer.start()
        backend.addAccount("demo", "demo-pass", java.time.Instant.now().plusSeconds(30L * 86_400), true)
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.nativeLibraryDir = File("stubs/bin").absolutePath
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("AUTH_API_BASE", backend.baseUrl()).commit()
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
                .first { it !is EditText && it.isClickable && it.text.isNotBlank() && it.hasOnClickListeners() && it.text.toString() != "Show" }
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

        println("---- app log ----")
        ConnectionLog.snapshot().forEach(::println)
        backend.stop()
    }

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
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
