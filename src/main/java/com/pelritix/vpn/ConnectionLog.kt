package com.pelritix.vpn

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's log: a ring of the newest redacted lines in memory, each also appended to
 * filesDir/connection.log (which CrashGuard puts into crash reports). The file is cut back to its
 * newer half when it passes [MAX_FILE_BYTES].
 */
object ConnectionLog {
    private const val CAPACITY = 2000
    private const val FILE_NAME = "connection.log"
    private const val MAX_FILE_BYTES = 512 * 1024L

    private val lock = Any()
    private val lines = ArrayDeque<String>()
    private var total = 0L
    private val clock = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /** Adds one line, redacted and time-stamped. */
    fun record(line: String) {
        synchronized(lock) {
            val stamped = clock.format(Date()) + " " + LogRedactor.redact(line)
            lines.addLast(stamped)
            if (lines.size > CAPACITY) lines.removeFirst()
            total++
            append(stamped)
        }
    }

    /** The lines in memory, oldest first. */
    fun snapshot(): List<String> = synchronized(lock) { lines.toList() }

    /** How many lines were ever recorded, with the lines still in memory. */
    fun snapshotWithTotal(): Pair<Long, List<String>> = synchronized(lock) { total to lines.toList() }

    private fun append(line: String) {
        val dir = runCatching { AppLanguage.appContext.filesDir }.getOrNull() ?: return
        runCatching {
            val file = File(dir, FILE_NAME)
            if (file.length() > MAX_FILE_BYTES) {
                val text = file.readText()
                file.writeText(text.substring(text.length / 2).substringAfter('\n'))
            }
            file.appendText(line + "\n")
        }
    }
}
