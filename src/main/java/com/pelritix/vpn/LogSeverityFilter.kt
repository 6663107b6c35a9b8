/*
 * Severity filters, each accepting a narrower set of levels; next steps through them in order.
 */
package com.pelritix.vpn

enum class LogSeverityFilter {
    ALL, WARN_UP, ERRORS;

    fun accepts(level: LogLevel): Boolean = when (this) {
        ALL -> true
        WARN_UP -> level == LogLevel.WARN || level == LogLevel.ERROR
        ERRORS -> level == LogLevel.ERROR
    }

    /**
     * Wraps from ERRORS back to ALL.
     */
    fun next(): LogSeverityFilter = entries[(ordinal + 1) % entries.size]
}
