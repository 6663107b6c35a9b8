package com.pelritix.vpn

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan

/** The logs screen's text colour for each [LogLevel], taken from the palette. */
class LogColors(
    val error: Int,
    val warn: Int,
    val ok: Int,
    val info: Int,
    val debug: Int,
) {
    constructor(palette: AppAppearance.Palette) :
        this(palette.danger, palette.amber, palette.connected, palette.ink, palette.muted)

    fun of(level: LogLevel): Int = when (level) {
        LogLevel.ERROR -> error
        LogLevel.WARN -> warn
        LogLevel.OK -> ok
        LogLevel.INFO -> info
        LogLevel.DEBUG -> debug
    }
}

/**
 * Reads a log line's severity from its words, and paints lines in their level's colour.
 * Error words outrank warning words, which outrank success words; "debug"/"trace" lines and
 * stats dumps fall to DEBUG, everything else is INFO.
 */
object LogColorizer {
    /** A word counted as zero in a stats line ("failed=0", "REFUSED: 0") is no error or warning. */
    private const val NOT_ZERO = "(?!\\s*[=:]\\s*0\\b)"
    private val ERROR = Regex("\\b(error|errors|fatal|failed|failure|crash(ed)?|exception|panic|refused|denied|invalid)\\b$NOT_ZERO", RegexOption.IGNORE_CASE)
    private val WARN = Regex("\\b(warn(ing)?|timeout|timed out|retry(ing)?|stall(ed)?|skipped|unavailable|missing|cancelled|degraded|slow)\\b$NOT_ZERO", RegexOption.IGNORE_CASE)
    private val OK = Regex("\\b(connected|listening|up on|passed|success|ok|ready|started|winner)\\b|✓", RegexOption.IGNORE_CASE)
    private val DEBUG = Regex("\\b(debug|trace|verbose|stats?)\\b", RegexOption.IGNORE_CASE)

    fun classify(line: String): LogLevel = when {
        ERROR.containsMatchIn(line) -> LogLevel.ERROR
        WARN.containsMatchIn(line) -> LogLevel.WARN
        OK.containsMatchIn(line) -> LogLevel.OK
        DEBUG.containsMatchIn(line) -> LogLevel.DEBUG
        else -> LogLevel.INFO
    }

    /** Appends [entries] to [out], one per line, each coloured by its level. */
    fun append(out: SpannableStringBuilder, entries: List<LogEntry>, colors: LogColors): SpannableStringBuilder {
        for (e in entries) {
            if (out.isNotEmpty()) out.append('\n')
            val start = out.length
            out.append(if (e.source == LogSource.CORE) "◆ " else "› ").append(e.text)
            out.setSpan(ForegroundColorSpan(colors.of(e.level)), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return out
    }
}
