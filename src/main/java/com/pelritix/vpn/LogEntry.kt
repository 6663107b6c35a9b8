package com.pelritix.vpn

/** One line of the logs screen: its feed-wide [id], its [source], the text and its severity. */
data class LogEntry(val id: Long, val source: LogSource, val text: String, val level: LogLevel)
