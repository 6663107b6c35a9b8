/*
 * Captures fatal exceptions and system-recorded process deaths into a single report file under the
 * app's files directory, shows it through CrashActivity and a notification, and then ends the
 * process. install must run first, because handleFatal needs the application context it saves and
 * falls back to the default handler that was in place before it. That fallback takes over whenever
 * the feature is off, the screen is missing, crashes repeat too fast, or storing fails. Marker
 * files in the same directory hold the enable and auto-send switches and the sent and seen state
 * of the one stored report, and storeReport resets that state for each new incident.
 * reportNonFatal and upload send reports through AuthApi with the session token, after
 * capForUpload trims them.
 */
package com.pelritix.vpn

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.system.exitProcess

/**
 * Crash handling, installed once per process. A fatal crash is stored as a report, the viewer
 * activity is launched, a notification is posted, and then the process is terminated.
 */
object CrashGuard {

    /** Intent extra asking for the stored logs to be opened. */
    const val EXTRA_OPEN_LOGS = "com.pelritix.vpn.OPEN_LOGS"

    /** Crash-report body marker for a FATAL (process-terminating) crash. Distinct from
     *  [MARKER_ERROR] so crashes and non-fatal errors can be told apart. */
    const val MARKER_CRASH = "NANA-CRASH"

    /** Crash-report body marker for a CAUGHT error ([reportNonFatal]) - the app kept
     *  running but a recoverable error occurred. */
    const val MARKER_ERROR = "NANA-ERROR"

    /**
     * All state lives under filesDir/crash. Only one report is kept, so each new incident
     * overwrites the last.
     */
    private const val DIR = "crash"
    private const val REPORT = "last_crash.txt"
    private const val SENT = "last_crash.sent"
    // The enable switch is a marker file that must be absent (default on).
    private const val FLAG_DISABLED = "disabled"
    /**
     * Opt-in switch: reportNonFatal uploads only while this file exists.
     */
    private const val FLAG_AUTO_SEND = "auto_send"
    // Seen-state: set once the viewer has shown the stored crash. Cleared when a new report
    // is stored or on delete.
    private const val SEEN = "last_crash.seen"
    /**
     * Holds, as decimal text, the newest ApplicationExitInfo timestamp already examined by
     * captureUncleanExit.
     */
    private const val EXIT_SEEN = "exit_seen.txt"
    /**
     * Newline-separated epoch millis of recent fatal crashes, read and rewritten by inCrashLoop.
     */
    private const val RECENT = "recent.txt"
    private const val NOTIFICATION_ID = 50341

    /**
     * Ten minutes between automatic non-fatal uploads.
     */
    private const val NONFATAL_MIN_GAP_MS = 10 * 60_000L
    private const val LOOP_WINDOW_MS = 60_000L
    private const val LOOP_LIMIT = 3
    /**
     * The cap is split into a 60,000-character head and a 190,000-character tail.
     */
    private const val UPLOAD_MAX_CHARS = 250_000
    private const val UPLOAD_HEAD_CHARS = 60_000
    /**
     * crashOnly cuts reports at this exact header, so changing the text changes what it returns.
     */
    private const val LOG_SECTION = "--- app log ---"
    private const val CORE_SECTION = "--- core ---"

    /**
     * Set by the first thread that enters handleFatal. A crash arriving while it is set skips
     * report building.
     */
    private val handling = AtomicBoolean(false)
    /**
     * Epoch millis when the last non-fatal upload started. 0 lets the first one through.
     */
    private val lastNonFatalUpload = AtomicLong(0)
    /**
     * The default handler that was in place before install. It is chained whenever this guard does
     * not store and show a report.
     */
    private var previous: Thread.UncaughtExceptionHandler? = null
    @Volatile private var installed = false
    /**
     * Holds the application context, which lives as long as the process, not the caller's.
     */
    @Volatile private var appCtx: Context? = null

    /** Idempotent: the context is refreshed, the handler is installed only once. */
    @Synchronized
    fun install(context: Context) {
        // Refreshed on every call, even after installation, so the handler uses the latest
        // context.
        appCtx = context.applicationContext
        if (installed) return
        installed = true
        // Captured before the replacement below, so it never points back at this guard.
        previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error -> handleFatal(thread, error) }
    }

    /**
     * Runs on the crashing thread and never returns. The report is stored before the screen and
     * notification start, so the viewer finds the file.
     */
    private fun handleFatal(thread: Thread, error: Throwable) {
        val ctx = appCtx
        // With no context nothing can be stored. A crash that arrives while another is being
        // handled goes straight to the previous handler and kill.
        if (ctx == null || !handling.compareAndSet(false, true)) {
            previous?.uncaughtException(thread, error); killSelf()
        }
        // Falls back to the previous handler when the report was not stored and shown.
        val handled = try {
            // Short-circuit order matters. inCrashLoop also records this crash, and it is reached
            // only when the guard is enabled and the screen exists.
            if (isEnabled(ctx) && isScreenDeclared(ctx) && !inCrashLoop(ctx)) {
                // buildReport reads files and the native log. The 3-second bound keeps a hung read
                // from holding the dying process, and the minimal fallback is used instead.
                val report = guarded(3_000) {
                    buildReport(ctx, MARKER_CRASH, thread.name, error, includeCore = true)
                } ?: fallbackReport(ctx, thread, error)
                storeReport(ctx, report)
                launchScreen(ctx)
                postNotification(ctx)
                true
            } else {
                false
            }
        } catch (_: Throwable) {
            false
        }
        // A stored and shown report skips the previous handler, and the process is killed
        // directly.
        if (!handled) previous?.uncaughtException(thread, error)
        killSelf()
    }

    /**
     * exitProcess follows killProcess so control cannot return, which the Nothing return type
     * requires.
     */
    private fun killSelf(): Nothing {
        android.os.Process.killProcess(android.os.Process.myPid())
        exitProcess(10)
    }

    /** Runs [block] on its own daemon thread and waits at most [timeoutMs]. Returns null
     *  when the block is still running or failed. */
    private fun <T> guarded(timeoutMs: Long, block: () -> T): T? {
        // Written by the worker thread and read only after the join below.
        var result: T? = null
        val t = Thread({ result = runCatching { block() }.getOrNull() }, "crash-guarded")
        // A daemon thread does not keep the JVM alive if the block never finishes.
        t.isDaemon = true
        t.start()
        // An interrupted join is ignored. A thread still alive after the timeout makes the result
        // null.
        runCatching { t.join(timeoutMs) }
        return if (t.isAlive) null else result
    }

    // ---- master switch -------------------------------------------------------------------

    /** On by default. */
    fun isEnabled(ctx: Context): Boolean = !flag(ctx, FLAG_DISABLED)
    /**
     * Enabling deletes the marker file and disabling creates it.
     */
    fun setEnabled(ctx: Context, on: Boolean) = setFlag(ctx, FLAG_DISABLED, !on)

    /** Off by default. Only consulted by the non-fatal path. */
    fun isAutoSend(ctx: Context): Boolean = flag(ctx, FLAG_AUTO_SEND)
    fun setAutoSend(ctx: Context, on: Boolean) = setFlag(ctx, FLAG_AUTO_SEND, on)

    // ---- storage -------------------------------------------------------------------------

    private fun dir(ctx: Context): File = File(ctx.applicationContext.filesDir, DIR).also { it.mkdirs() }
    private fun flag(ctx: Context, name: String) = File(dir(ctx), name).exists()
    private fun setFlag(ctx: Context, name: String, on: Boolean) {
        val f = File(dir(ctx), name)
        // createNewFile failures are swallowed, and delete on an absent file just returns false,
        // so both directions can be repeated.
        if (on) runCatching { f.createNewFile() } else f.delete()
    }

    fun hasReport(ctx: Context): Boolean = File(dir(ctx), REPORT).isFile

    /**
     * A blank or unreadable file gives null, the same as no file.
     */
    fun readReport(ctx: Context): String? =
        runCatching { File(dir(ctx), REPORT).takeIf { it.isFile }?.readText() }.getOrNull()
            ?.takeIf { it.isNotBlank() }

    fun isSent(ctx: Context): Boolean = flag(ctx, SENT)
    fun markSent(ctx: Context) { setFlag(ctx, SENT, true) }

    /** Record that the viewer has shown this stored crash; a new report clears it
     *  (see [storeReport]). */
    fun markSeen(ctx: Context) { setFlag(ctx, SEEN, true) }

    /** True when a stored crash has been neither sent nor seen. */
    fun isPending(ctx: Context): Boolean = hasReport(ctx) && !flag(ctx, SENT) && !flag(ctx, SEEN)

    /**
     * Removes the report and both state markers so the next report starts unsent and unseen. The
     * switches and crash-loop history stay.
     */
    fun deleteReport(ctx: Context) {
        File(dir(ctx), REPORT).delete()
        File(dir(ctx), SENT).delete()
        File(dir(ctx), SEEN).delete()
    }

    /** Short "time · exception" line for the stored report. */
    fun reportSummary(ctx: Context): String {
        val r = readReport(ctx) ?: return ""
        // Returns the text after the first ": " on the first line starting with "key: ". For
        // example, "exception: java.lang.Foo: bad" gives "java.lang.Foo: bad", which is then cut
        // to 60 characters.
        fun field(r: String, key: String): String =
            r.lineSequence().firstOrNull { it.startsWith("$key: ") }?.substringAfter(": ").orEmpty()
        val time = field(r, "time")
        val ex = field(r, "exception").take(60)
        // Blank parts are dropped, so a report with neither field gives "".
        return listOf(time, ex).filter { it.isNotBlank() }.joinToString(" · ")
    }

    private fun storeReport(ctx: Context, report: String) {
        val d = dir(ctx)
        File(d, SENT).delete() // a fresh incident is always unsent
        File(d, SEEN).delete() // and unseen - it has not been shown to the user yet
        // Write to a temp file, then rename it into place.
        val tmp = File(d, "last_crash.tmp")
        tmp.writeText(report)
        // If the rename fails, the report is written directly, and the temp file stays behind.
        if (!tmp.renameTo(File(d, REPORT))) {
            // Fall back to a direct write when the rename fails.
            File(d, REPORT).writeText(report)
        }
    }

    /** More than [LOOP_LIMIT] crashes within [LOOP_WINDOW_MS]: the screen is not shown again
     *  and the previous handler takes over. */
    private fun inCrashLoop(ctx: Context): Boolean {
        // Only entries from the last 60 s survive. Timestamps in the future give a negative
        // difference and are dropped too.
        val now = System.currentTimeMillis()
        val file = File(dir(ctx), RECENT)
        val times = runCatching { file.readLines().mapNotNull { it.trim().toLongOrNull() } }
            .getOrDefault(emptyList())
            .filterTo(mutableListOf()) { now - it in 0..LOOP_WINDOW_MS }
        times.add(now)
        // The file is rewritten with only in-window entries, so it stays small.
        runCatching { file.writeText(times.joinToString("\n")) }
        return times.size > LOOP_LIMIT
    }

    // ---- presentation --------------------------------------------------------------------

    fun isScreenDeclared(ctx: Context): Boolean = runCatching {
        ctx.packageManager.getActivityInfo(ComponentName(ctx, CrashActivity::class.java), 0)
        true
    }.getOrDefault(false)

    private fun launchScreen(ctx: Context) {
        // NEW_TASK is required when starting from the application context. CLEAR_TASK drops the
        // crashed task's activities. "fresh" is true only on this direct crash launch; the
        // notification and openViewer pass false.
        val intent = Intent(ctx, CrashActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
            )
            .putExtra(CrashActivity.EXTRA_FRESH, true)
        ctx.startActivity(intent)
    }

    private fun postNotification(ctx: Context) {
        runCatching {
            // A missing service returns from the runCatching lambda, so no notification is posted.
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return@runCatching
            // The channel is created on every post. Creating a channel whose ID already exists
            // does not reset the user's importance setting.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, Strings.t("Crash reports"), NotificationManager.IMPORTANCE_HIGH)
            )
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras. FLAG_IMMUTABLE is mandatory from Android 12.
            val open = PendingIntent.getActivity(
                ctx, 0,
                Intent(ctx, CrashActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra(CrashActivity.EXTRA_FRESH, false),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val note = Notification.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(Strings.t("The app closed unexpectedly"))
                .setContentText(Strings.t("Tap to review the report and send it to the developer"))
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .setAutoCancel(true)
                .build()
            // A fixed ID makes a new crash replace the previous notification and lets
            // cancelNotification remove it.
            nm.notify(NOTIFICATION_ID, note)
        }
    }

    private const val CHANNEL_ID = "crash_report"

    /** Removes the crash notification, if any. */
    fun cancelNotification(ctx: Context) = runCatching {
        // The trailing let discards the Result, so the function returns Unit.
        ctx.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    }.let { }

    /** Opens the stored report for viewing, or shows a toast when there is nothing to show
     *  or the build cannot show it. */
    fun openViewer(ctx: Context) {
        if (!hasReport(ctx)) {
            Toast.makeText(ctx, Strings.t("No crash report is stored"), Toast.LENGTH_SHORT).show()
            return
        }
        if (!isScreenDeclared(ctx)) {
            Toast.makeText(ctx, Strings.t("The crash screen is not set up in this build"), Toast.LENGTH_LONG).show()
            return
        }
        // This intent has no NEW_TASK flag, so ctx must be an Activity. From a non-activity
        // context, startActivity throws.
        val intent = Intent(ctx, CrashActivity::class.java)
            .putExtra(CrashActivity.EXTRA_FRESH, false)
        ctx.startActivity(intent)
    }

    /** Throws on the main looper to exercise the fatal path. */
    fun simulateCrash() {
        // Posting makes the exception happen on the main thread, outside any caller's try, so it
        // reaches the default handler.
        Handler(Looper.getMainLooper()).post {
            throw IllegalStateException("Simulated crash (debug)")
        }
    }

    /** Turns process deaths that left no Java stack (ANR, native crash, ...) recorded by
     *  ApplicationExitInfo into ordinary stored reports. Nothing is sent here. The cursor is
     *  the newest seen exit timestamp, stored in [EXIT_SEEN]. */
    fun captureUncleanExit(ctx: Context): Boolean {
        // ApplicationExitInfo exists only from Android 11 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        if (!isEnabled(ctx)) return false
        return runCatching {
            val am = ctx.getSystemService(ActivityManager::class.java) ?: return false
            // Asks for the 10 newest exit records for this package, for any process (pid 0).
            val exits = am.getHistoricalProcessExitReasons(ctx.packageName, 0, 10)
            // An empty history returns early and leaves the cursor untouched.
            val newestSeen = exits.maxOfOrNull { it.timestamp } ?: return false

            val cursor = File(dir(ctx), EXIT_SEEN)
            // A missing or unparsable cursor reads as 0, which marks the first run.
            val anchor = runCatching { cursor.readText().trim().toLong() }.getOrDefault(0L)
            // First run: adopt the history as the baseline rather than replaying it.
            runCatching { cursor.writeText(newestSeen.toString()) }
            if (anchor == 0L) return false

            val uncleanReasons = setOf(
                ApplicationExitInfo.REASON_CRASH_NATIVE,
                ApplicationExitInfo.REASON_ANR,
                ApplicationExitInfo.REASON_CRASH,
                ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
                ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
            )
            // Only the newest qualifying exit becomes a report. Older unseen ones in the same
            // batch are dropped.
            val fresh = exits
                .filter { it.timestamp > anchor && it.reason in uncleanReasons }
                // Only this app's processes, excluding the ":crash" process.
                .filter { it.processName.startsWith(ctx.packageName) }
                .filterNot { it.processName.endsWith(":crash") }
                .maxByOrNull { it.timestamp }
                ?: return false

            // A Java crash already stored by the handler: skip it when the stored report was
            // written close to the exit time.
            val existing = File(dir(ctx), REPORT)
            // Example: the handler stored a report at time T and the system recorded the exit at T
            // + 5,000 ms. The difference of 5,000 is under 20,000, so the exit is skipped.
            if (fresh.reason == ApplicationExitInfo.REASON_CRASH &&
                existing.isFile &&
                kotlin.math.abs(existing.lastModified() - fresh.timestamp) < 20_000
            ) return false

            // One summary line plus status and memory figures (pss and rss in KB).
            val lines = mutableListOf(
                "exit: " + reasonName(fresh.reason) + " in " + fresh.processName + " at " + utc(fresh.timestamp),
                "exit-status: " + fresh.status + " · importance: " + fresh.importance +
                    " · pss: " + fresh.pss + " KB · rss: " + fresh.rss + " KB",
            )
            fresh.description?.takeIf { it.isNotBlank() }?.let {
                // The description is cut to 300 characters before redaction.
                lines.add("exit-description: " + LogRedactor.redact(it.take(300)))
            }
            if (fresh.reason == ApplicationExitInfo.REASON_ANR) {
                // Bounded, redacted copy of the ANR trace.
                runCatching {
                    // traceInputStream can be null, in which case no trace section is added.
                    fresh.traceInputStream?.bufferedReader()?.use { reader ->
                        lines.add("--- anr trace ---")
                        // At most 400 trace lines, each cut to 300 characters.
                        reader.lineSequence().take(400).forEach { line ->
                            lines.add(LogRedactor.redactFrame(line.take(300)))
                        }
                    }
                }
            }
            // With no Throwable, buildReport writes the headline where the exception line would
            // go. It begins with "exception: ", so reportSummary still finds it. The native core
            // log is left out.
            storeReport(
                ctx,
                buildReport(
                    ctx, MARKER_CRASH, null, null, includeCore = false,
                    headline = "exception: ${reasonName(fresh.reason)} (no Java stack: the " +
                        "process died before the handler could run)",
                    extra = lines,
                ),
            )
            // True only when a new report was stored.
            true
        }.getOrDefault(false)
    }

    /**
     * Readable reason text for reports. Unknown codes appear as their number.
     */
    private fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "native crash"
        ApplicationExitInfo.REASON_ANR -> "ANR (not responding)"
        ApplicationExitInfo.REASON_CRASH -> "crash"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization failure"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive resource usage"
        else -> "reason $reason"
    }

    // ---- non-fatal reporting -------------------------------------------------------------

    /** Records a caught error into the in-app log and, when the user has opted in, sends it
     *  on a background thread at most once per [NONFATAL_MIN_GAP_MS]. */
    fun reportNonFatal(ctx: Context, tag: String, error: Throwable) {
        // Keeps the application context so the upload thread holds no activity.
        val app = ctx.applicationContext
        val source = error.stackTrace.firstOrNull()
            ?.let { f -> "${f.className.substringAfterLast('.')}#${f.methodName}:${f.lineNumber}" }
            ?: "?"
        // Recorded in the in-app log whatever the switches say.
        ConnectionLog.record("Error [$tag]: ${error.javaClass.simpleName} at $source")
        if (!isEnabled(app) || !isAutoSend(app)) return

        val now = System.currentTimeMillis()
        val last = lastNonFatalUpload.get()
        // Checks the gap and then claims the slot with a CAS, so concurrent errors start only one
        // upload. The timestamp is set before sending, so a failed upload still uses up the ten
        // minutes.
        if (now - last < NONFATAL_MIN_GAP_MS || !lastNonFatalUpload.compareAndSet(last, now)) return
        Thread({
            val report = runCatching {
                // This is the upload thread's name, "crash-nonfatal-upload", not the thread where
                // the error happened.
                buildReport(app, MARKER_ERROR, Thread.currentThread().name, error, includeCore = true, extra = listOf("tag: $tag"))
            }.getOrNull() ?: return@Thread
            upload(app, report) { /* result ignored */ }
        }, "crash-nonfatal-upload").start()
    }

    // ---- send ----------------------------------------------------------------------------

    sealed class SendResult {
        /**
         * Outcomes passed to upload's callback. Any other AuthApi result is reported as
         * NetworkError.
         */
        object Sent : SendResult()
        object NotSignedIn : SendResult()
        data class Failed(val message: String) : SendResult()
        object NetworkError : SendResult()
    }

    /** Sends a report with the signed-in session's token; without a token the result is
     *  [SendResult.NotSignedIn]. */
    fun upload(ctx: Context, report: String, done: (SendResult) -> Unit) {
        val app = ctx.applicationContext
        val token = SessionManager.getToken(app)
        // Without a token, done runs at once on the calling thread and nothing is sent.
        if (token.isNullOrBlank()) { done(SendResult.NotSignedIn); return }
        // AuthApi is initialised before every upload, with the application context.
        AuthApi.init(app)
        AuthApi.uploadLog(token, capForUpload(report)) { result ->
            done(when (result) {
                AuthApi.UploadLogResult.Success -> SendResult.Sent
                is AuthApi.UploadLogResult.Failed -> SendResult.Failed(result.message)
                AuthApi.UploadLogResult.NetworkError -> SendResult.NetworkError
                else -> SendResult.NetworkError
            })
        }
    }

    /** Keeps the head and the tail of an oversized report within [UPLOAD_MAX_CHARS]; the
     *  middle is dropped. */
    private fun capForUpload(report: String): String {
        // Example: a 300,000-character report keeps the first 60,000, the omission marker and the
        // last 190,000. That ends slightly over 250,000 by the marker's length.
        if (report.length <= UPLOAD_MAX_CHARS) return report
        val head = report.take(UPLOAD_HEAD_CHARS)
        val tail = report.takeLast(UPLOAD_MAX_CHARS - UPLOAD_HEAD_CHARS)
        return buildString {
            append(head)
            append("\n… (middle of the log omitted) …\n")
            append(tail)
        }
    }

    // ---- building ------------------------------------------------------------------------

    private fun buildReport(
        ctx: Context,
        marker: String,
        threadName: String?,
        error: Throwable?,
        includeCore: Boolean,
        headline: String? = null,
        extra: List<String> = emptyList(),
    ): String {
        // Preallocates 64K characters, since the app log alone can reach 180,000.
        val sb = StringBuilder(64 * 1024)
        // The marker and version on the first line tell a fatal report from a non-fatal one.
        sb.append(marker).append(' ').append(versionName(ctx)).append('\n')
        sb.append("time: ").append(utc(System.currentTimeMillis())).append('\n')
        sb.append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            .append(" · Android ").append(Build.VERSION.RELEASE)
            .append(" (SDK ").append(Build.VERSION.SDK_INT).append(") · ")
            .append(Build.SUPPORTED_ABIS?.firstOrNull() ?: "?").append('\n')
        if (threadName != null) sb.append("thread: ").append(threadName).append('\n')
        // A Throwable takes precedence: the headline is written only when error is null.
        if (error != null) sb.append("exception: ").append(summaryOf(error)).append('\n')
        else headline?.let { sb.append(it).append('\n') }
        extra.forEach { sb.append(it).append('\n') }

        if (error != null) {
            sb.append("--- exception ---\n")
            sb.append(renderThrowable(error))
        }

        sb.append("$LOG_SECTION\n")
        // Only the last 180,000 characters of the app log are kept.
        sb.append(appLog(ctx).takeLast(180_000)).append('\n')

        if (includeCore) {
            // The newest non-blank lines of the native core's log, redacted.
            val core = runCatching {
                // Any failure reading the native log just leaves the core section out.
                NativeCore.lastLog().lineSequence()
                    .filter(CharSequence::isNotBlank)
                    .map(LogRedactor::redact)
                    .toList()
                    .takeLast(400)
            }.getOrDefault(emptyList())
            if (core.isNotEmpty()) {
                sb.append("$CORE_SECTION\n").append(core.joinToString("\n")).append('\n')
            }
        }
        return sb.toString()
    }

    /** Minimal report used when [buildReport] fails or does not finish in time. */
    private fun fallbackReport(ctx: Context, thread: Thread, error: Throwable): String =
        MARKER_CRASH + " " + versionName(ctx) +
            "\ntime: " + utc(System.currentTimeMillis()) +
            "\nthread: " + thread.name +
            "\nexception: " + error.javaClass.name +
            "\n--- exception ---\n" +
            error.stackTrace.take(60).joinToString("\n") { "\tat " + LogRedactor.redactFrame(it.toString()) } +
            "\n"

    /** The on-disk connection log, followed by the newest in-memory lines when they have not
     *  reached the file yet. */
    private fun appLog(ctx: Context): String {
        // Trailing whitespace is trimmed, so the last-line comparison below sees real content.
        val disk = runCatching {
            File(ctx.applicationContext.filesDir, "connection.log").takeIf { it.isFile }?.readText()
        }.getOrNull()?.trimEnd() ?: ""
        val memory = runCatching { ConnectionLog.snapshot() }.getOrDefault(emptyList())
        // With no log on disk, only the in-memory lines are used.
        if (disk.isEmpty()) return memory.joinToString("\n")
        val newest = memory.lastOrNull() ?: return disk
        // If the newest in-memory line equals the last line on disk, the disk copy is taken as
        // current. Otherwise up to 40 memory lines are appended, and they may repeat some disk
        // lines.
        return if (newest != disk.substringAfterLast('\n')) {
            disk + "\n--- newest lines, not yet on disk ---\n" + memory.takeLast(40).joinToString("\n")
        } else {
            disk
        }
    }

    private fun summaryOf(t: Throwable): String {
        // Only the first line of the message is kept, up to 160 characters, redacted.
        val msg = t.message?.lineSequence()?.firstOrNull()?.take(160)?.let { LogRedactor.redact(it) }
        // The class name also passes through redactFrame.
        return LogRedactor.redactFrame(t.javaClass.name) + if (!msg.isNullOrBlank()) ": $msg" else ""
    }

    /** Renders the cause chain: at most 6 links, each message capped at 2000 characters and
     *  each stack at 60 frames. Identity tracking stops cyclic cause chains. */
    private fun renderThrowable(error: Throwable): String {
        val out = StringBuilder()
        var cause: Throwable? = error
        val seen = HashSet<Throwable>()
        var link = 0
        // Throwable does not override equals, so the set tracks identity. Revisiting a cause ends
        // the loop, as does reaching six links.
        while (cause != null && link < 6 && seen.add(cause)) {
            val t = cause
            if (link > 0) out.append("Caused by: ")
            out.append(LogRedactor.redactFrame(t.javaClass.name))
            // Blank messages are left out. Others are redacted one line at a time.
            val message = t.message?.take(2_000)?.takeIf { it.isNotBlank() }
            if (message != null) {
                out.append(": ").append(
                    message.lineSequence().joinToString("\n") {
                        LogRedactor.redact(it)
                    },
                )
            }
            out.append('\n')
            val frames = t.stackTrace
            for (frame in frames.take(60)) {
                out.append("\tat ").append(LogRedactor.redactFrame(frame.toString())).append('\n')
            }
            // Example: 75 frames print 60 lines followed by "... 15 more".
            if (frames.size > 60) {
                out.append("\t... ").append(frames.size - 60).append(" more\n")
            }
            cause = t.cause
            link++
        }
        return out.toString()
    }

    /**
     * versionCode is deprecated in favour of longVersionCode from API 28, hence the suppression.
     */
    @Suppress("DEPRECATION")
    private fun versionName(ctx: Context): String = runCatching {
        // Any lookup failure yields "?".
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        "${pi.versionName} (${pi.versionCode})"
    }.getOrDefault("?")

    /**
     * A new formatter is made on each call, since SimpleDateFormat is not thread-safe and crash
     * paths run on several threads.
     */
    private fun utc(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(millis))

    /** The report without the app log and everything after it. */
    fun crashOnly(report: String): String = report.substringBefore(LOG_SECTION).trimEnd()
}
