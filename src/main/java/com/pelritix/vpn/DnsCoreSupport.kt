package com.pelritix.vpn

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Binary lookup and flag probing shared by the DNS tunnel cores, plus query-name sizing.
 */
object DnsCoreSupport {
    private val flagCache = ConcurrentHashMap<String, Map<String, String>>()

    /** A bundled binary in the app's [ApplicationInfo.nativeLibraryDir]. */
    fun nativeLib(c: Context, fileName: String): File =
        File(c.applicationInfo.nativeLibraryDir, fileName)

    /**
     * Flags a binary accepts, parsed from its own `-h` output (read for at most 3 s) and cached
     * per binary path. Each flag maps to the value type printed after it, or to an empty string.
     * A run that fails yields an empty map. The found flags are logged.
     */
    fun flagsOf(binary: File): Map<String, String> {
        flagCache[binary.absolutePath]?.let { return it }
        val flags = mutableMapOf<String, String>()
        runCatching {
            // Merging stderr captures help text that a binary prints there instead of stdout.
            val p = ProcessBuilder(binary.absolutePath, "-h").redirectErrorStream(true).start()
            val out = StringBuilder()
            // Reading on a daemon thread lets the join cap the wait, so a hung read cannot hold
            // the caller.
            val reader = Thread({ runCatching { out.append(p.inputStream.bufferedReader().readText()) } }, "dnspro-help")
            reader.isDaemon = true
            reader.start()
            reader.join(3000)
            p.destroy()
            // Anchored, so a flag name must open its line rather than merely appear in usage prose.
            val lineRe = Regex("^\\s*-{1,2}([A-Za-z][\\w-]*)(?:\\s+(\\S+))?")
            // A flag with no value after it maps to an empty string; a flag listed twice keeps its
            // last value.
            out.toString().lines().forEach { line -> lineRe.find(line)?.let { flags[it.groupValues[1]] = it.groupValues[2] } }
            ConnectionLog.record("Last Net: core flags (${binary.name}): ${flags.keys.joinToString(" ")}")
        }
        // A failed or empty probe is cached as well, so it is not retried.
        flagCache[binary.absolutePath] = flags
        return flags
    }

    /**
     * Appends each extra flag (and its value, if any) to [args], skipping flags the binary
     * does not declare.
     */
    fun appendExtra(args: MutableList<String>, binary: File, extra: List<Pair<String, String?>>) {
        for ((flag, value) in extra) {
            if (hasFlag(binary, flag)) {
                args += "-$flag"
                if (value != null) args += value
            }
        }
    }

    /**
     * True if the binary declares [flag]; otherwise logs that the setting is skipped.
     */
    fun hasFlag(binary: File, flag: String): Boolean =
        if (flagsOf(binary).containsKey(flag)) true else {
            ConnectionLog.record("Last Net: this core has no -$flag flag, so that setting is skipped"); false
        }

    /**
     * Smallest total query-name length whose base32-encoded payload carries [mtu] usable bytes
     * plus [framingOverhead] bytes of framing: the encoded chars, one separator per label of up
     * to 63 chars, and the domain with its separator.
     */
    fun minQnameLen(domain: String, framingOverhead: Int, mtu: Int = 50): Int {
        val bytes = mtu + framingOverhead
        // Rounds up to whole 5-bit chars: 52 bytes is 416 bits, which needs 84 chars.
        val chars = (bytes * 8 + 4) / 5
        // For example, 84 chars need 2 separators; with a 13-char domain and its dot the total is
        // 100.
        return chars + (chars + 62) / 63 + domain.length + 1
    }

    /**
     * Usable bytes per query when the query name is capped at [qname] characters: the most
     * encoded chars that still fit together with their label separators, decoded from base32,
     * less [framingOverhead]; never negative.
     */
    fun mtuFor(domain: String, framingOverhead: Int, qname: Int): Int {
        val room = qname - domain.length - 1
        if (room <= 0) return 0
        var chars = room // encoded chars the capped qname still fits
        // Separators grow with chars, so shrink until both fit: a room of 86 gives 84 chars, or 52
        // bytes.
        while (chars > 0 && chars + (chars + 62) / 63 > room) chars--
        return ((chars * 5) / 8 - framingOverhead).coerceAtLeast(0)
    }
}
