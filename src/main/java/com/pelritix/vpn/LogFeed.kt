package com.pelritix.vpn

/**
 * Merges the two log sources, APP (ConnectionLog) and CORE (the native core's log), into one
 * ordered, bounded feed.
 *
 * Everything lives in [entries] in arrival order; the oldest lines are dropped once
 * [capacity] is exceeded. Per-source / per-severity filtering is done at view time on
 * derived lists, keeping the sync path free of any filter-specific branching.
 *
 * CORE lines are re-emitted on every poll, so they are de-duplicated by resuming after the
 * last exact-text match of the tail seen on the previous poll — new lines are appended,
 * already-seen lines are skipped.
 *
 * APP lines carry a monotonic total count (ConnectionLog), so only the lines added since the
 * previous poll are taken.
 */
class LogFeed(private val capacity: Int = 1_500) {

    private val entries = ArrayList<LogEntry>()
    private val lock = Any()
    private var nextId = 0L

    private var appSeq = -1L
    private var coreTail: List<String> = emptyList()

    /** Auto-sync: pulls only the new APP range and de-duplicates the re-emitted CORE ring. */
    fun poll(): List<LogEntry> {
        val incoming = ArrayList<LogEntry>()
        synchronized(lock) {
            val (latest, appLines) = ConnectionLog.snapshotWithTotal()
            // Number of APP lines added since the previous poll (all of them on the first poll).
            val newCount = if (appSeq < 0) appLines.size
            else (latest - appSeq).coerceIn(0, appLines.size.toLong()).toInt()
            // Example: with appSeq 100, latest 120 and 50 snapshot lines, newCount is 20, so the
            // last 20 lines are taken. If the total went backwards, newCount is 0.
            appSeq = latest
            for (i in appLines.size - newCount until appLines.size) incoming += make(LogSource.APP, appLines[i])

            val corePolled = readCore()
            // Example: with tail [b,c,d] and polled [a,b,c,d,e], the resume index is 4, so only e
            // is appended.
            for (i in coreResumeIndex(corePolled) until corePolled.size) {
                incoming += make(LogSource.CORE, LogRedactor.redact(corePolled[i]))
            }
            // Only the last CORE_TAIL lines are kept as the match key. An empty or failed read
            // clears the key, so the next poll appends every core line.
            coreTail = if (corePolled.isEmpty()) emptyList() else corePolled.takeLast(CORE_TAIL)

            if (incoming.isNotEmpty()) {
                entries += incoming
                // Drops the oldest entries so that at most capacity remain. The returned batch
                // still holds every new entry.
                if (entries.size > capacity) entries.subList(0, entries.size - capacity).clear()
            }
        }
        return incoming
    }

    fun view(source: LogSource?, filter: LogSeverityFilter): List<LogEntry> = synchronized(lock) {
        entries.filter { matches(it, source, filter) }
    }

    fun stats(): LogStats = synchronized(lock) {
        var err = 0
        var warn = 0
        for (e in entries) {
            when (e.level) {
                LogLevel.ERROR -> err++
                LogLevel.WARN -> warn++
                else -> {}
            }
        }
        LogStats(entries.size, err, warn)
    }

    /** Empties the feed and resets the sync cursors to the current state of both sources. */
    fun clear() = synchronized(lock) {
        entries.clear()
        appSeq = ConnectionLog.snapshotWithTotal().first
        val core = readCore()
        coreTail = if (core.isEmpty()) emptyList() else core.takeLast(CORE_TAIL)
    }

    private fun readCore(): List<String> = runCatching {
        NativeCore.lastLog().lineSequence().filter(String::isNotBlank).toList()
    }.getOrDefault(emptyList())

    /**
     * Index in [list] to resume appending from: just after the last position where the
     * previous poll's tail appears exactly, or 0 if it doesn't appear.
     */
    private fun coreResumeIndex(list: List<String>): Int {
        val prev = coreTail
        if (prev.isEmpty()) return 0
        val t = prev.size
        var i = list.size
        // Scanning from the end picks the latest match. A list shorter than the tail never matches
        // and gives 0.
        while (i >= t) {
            var all = true
            for (k in 0 until t) if (list[i - t + k] != prev[k]) {
                all = false; break
            }
            if (all) return i
            i--
        }
        return 0
    }

    private fun make(source: LogSource, text: String): LogEntry {
        // Truncation happens before classification, so the level comes from the shortened text.
        val t = if (text.length > MAX_LINE) text.substring(0, MAX_LINE) + "…" else text
        return LogEntry(nextId++, source, t, LogColorizer.classify(t))
    }

    companion object {
        private const val MAX_LINE = 1_600
        private const val CORE_TAIL = 3

        /** Pure filter predicate. */
        fun matches(entry: LogEntry, source: LogSource?, filter: LogSeverityFilter): Boolean =
            (source == null || entry.source == source) && filter.accepts(entry.level)
    }
}
