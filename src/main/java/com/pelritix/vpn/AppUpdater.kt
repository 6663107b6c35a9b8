package com.pelritix.vpn

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The minimum-version gate and update download of the sign-in screen. The backend serves the
 * update manifest at [MANIFEST_PATH]: {"min_version": "1.2.0", "latest_version": "1.3.0",
 * "download": "https://…/app.apk"}. An installed version below min_version must update; a
 * manifest that can't be read lets the user through, so an outage never locks anyone out.
 */
class AppUpdater(private val activity: Activity) {

    /** What the blocking screen shows and where "Update now" downloads from. */
    class UpdateRequirement(val installedVersion: String, val requiredVersion: String, val download: String)

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var hostReady = false

    /** Reads the manifest (cached for this launch) off the main thread, then calls one of the two. */
    fun enforceMinimumVersion(onPass: () -> Unit, onRequired: (UpdateRequirement) -> Unit) {
        Thread({
            val manifest = manifest()
            val installed = installedVersion()
            val required = manifest?.optString("min_version").orEmpty()
            val requirement = if (required.isNotBlank() && compareVersions(installed, required) < 0) {
                UpdateRequirement(installed, required, manifest?.optString("download").orEmpty())
            } else null
            main.post {
                if (activity.isFinishing || activity.isDestroyed) return@post
                if (requirement != null) onRequired(requirement) else onPass()
            }
        }, "app-updater").apply { isDaemon = true }.start()
    }

    /** Forgets the cached manifest, so the next gate reads it again ("Check again"). */
    fun refreshManifest() {
        cached = null
    }

    /** Downloads the required build into cacheDir/updates and hands it to the installer. */
    fun openRequiredDownload(req: UpdateRequirement) {
        if (req.download.isBlank()) return
        Thread({
            val apk = runCatching { download(req.download) }.getOrNull()
            main.post {
                val intent = if (apk != null) {
                    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
                    Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else {
                    // The download failed here: the browser gets the address instead.
                    Intent(Intent.ACTION_VIEW, Uri.parse(req.download))
                }
                runCatching { activity.startActivity(intent) }
            }
        }, "app-update-download").apply { isDaemon = true }.start()
    }

    /** The sign-in form is up: a newer optional build is announced once per launch. */
    fun onHostReady() {
        hostReady = true
        val latest = cached?.optString("latest_version").orEmpty()
        if (announced || latest.isBlank() || compareVersions(installedVersion(), latest) >= 0) return
        announced = true
        AppNotice.show(activity, AppAppearance.load(activity), Strings.tf("Version %s is available", latest))
    }

    fun onHostLeft() {
        hostReady = false
    }

    private fun manifest(): JSONObject? =
        cached ?: runCatching { AuthApi.getJsonBlocking(MANIFEST_PATH) }.getOrNull()?.also { cached = it }

    private fun installedVersion(): String = runCatching {
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
    }.getOrNull() ?: "0"

    private fun download(url: String): File {
        val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
        val out = File(dir, "update.apk")
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            if (conn.responseCode != 200) throw java.io.IOException("HTTP ${conn.responseCode}")
            conn.inputStream.use { input -> out.outputStream().use { input.copyTo(it) } }
        } finally {
            conn.disconnect()
        }
        return out
    }

    companion object {
        const val MANIFEST_PATH = "/app_update.json"

        @Volatile private var cached: JSONObject? = null
        @Volatile private var announced = false

        /** Compares dotted versions number by number ("1.10" > "1.9"); missing parts count as 0. */
        fun compareVersions(a: String, b: String): Int {
            val x = a.split('.', '-').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
            val y = b.split('.', '-').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = (x.getOrElse(i) { 0 }).compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }
    }
}
