package com.pelritix.vpn

// This file is an excerpt of one long object: the second part of its members. It holds
// the Latin-run pattern, the lazily built list of format patterns, and the code that
// translates, formats and bidi-wraps text. The other part declares the members below.
// Used here, declared in the other part:
//   private val table: Map<String, Pair<String, String>>
object Strings {

    /**
     * A run of Latin (LTR) tokens separated by single spaces — keeps anchor words like
     * "Save" / "Check Server" in English inside an RTL Persian sentence, and keeps
     * "A / B / C" option labels as one unit so they don't scatter across lines.
     * \u007E = '~'.
     */
    private val LATIN_RUN: Regex = Regex(
        "(?:[A-Za-z0-9][A-Za-z0-9._:/\\-+@#%&=?\u007E]*|\\([A-Za-z0-9][A-Za-z0-9._:/\\-+@#%&=?\u007E]*(?:[ ](?:/[ ])?[A-Za-z0-9][A-Za-z0-9._:/\\-+@#%&=?\u007E]*)*\\))" +
            "(?:[ ](?:/[ ])?(?:[A-Za-z0-9][A-Za-z0-9._:/\\-+@#%&=?\u007E]*|\\([A-Za-z0-9][A-Za-z0-9._:/\\-+@#%&=?\u007E]*(?:[ ](?:/[ ])?[A-Za-z0-9][A-Za-z0-9._:/\\-+@#%&=?\u007E]*)*\\)))*"
    )

    /**
     * Format translations ("%s" placeholders with a non-blank Persian text), longest
     * English pattern first, each compiled to an anchored regex capturing the placeholders.
     */
    private val patterns: List<Pair<Regex, String>> by lazy {
        // Keys with a blank Persian entry are left out. Longest first means a more specific
        // pattern wins over a shorter one that would also match.
        table.keys
            .filter { it.contains("%s") && (table[it]?.second?.isNotBlank() == true) }
            .sortedByDescending { it.length }
            .map { key ->
                val pattern = key.split("%s").joinToString("(.+?)") { Regex.escape(it) }
                Regex("^$pattern\$", RegexOption.DOT_MATCHES_ALL) to key
            }
    }

    /** The raw translated string (no bidi processing). */
    private fun raw(english: String): String {
        val entry = table[english]
        return when (AppLanguage.current()) {
            "en" -> entry?.first ?: english
            "fa" -> entry?.second?.takeIf { it.isNotBlank() } ?: english
            else -> english // any other language: the key itself
        }
    }

    /** Translated string, RTL/LTR-isolated so Persian + English/numbers render correctly. */
    fun t(english: String): String = bidi(raw(english))

    /** Wraps Persian text in RTL embedding and isolates Latin/numeric runs as LTR. */
    fun bidi(input: String): String {
        if (input.isEmpty()) return input
        if (AppLanguage.current() != "fa") return input
        if (input.contains("%s") || input.contains("%d")) return input // still a raw format template
        // Existing embedding marks are removed first, so text that is already wrapped (such as
        // recursive dyn results passed into tf) is wrapped again at one level instead of nesting.
        val clean = input.replace("\u202B", "").replace("\u202A", "").replace("\u202C", "")
        // The check covers the Arabic block and Arabic Presentation Forms A and B. Text without
        // any of these characters gets no RTL embedding.
        val hasRtl = clean.any { it.code in 0x0600..0x06FF || it.code in 0xFB50..0xFDFF || it.code in 0xFE70..0xFEFF }
        if (!hasRtl) return clean

        // Each non-blank line is embedded as RTL; every Latin run inside it is embedded as LTR.
        return clean.split("\n").joinToString("\n") { line ->
            if (line.isBlank()) line
            else "\u202B" + LATIN_RUN.replace(line) { "\u202A" + it.value + "\u202C" } + "\u202C"
        }
    }

    /**
     * Translate a string that came from a dynamic source which doesn't necessarily match
     * a static key directly.
     *
     * Resolution order:
     *   1. Direct table hit (exact key).
     *   2. "..." ↔ "…" ellipsis swap on the trimmed text.
     *   3. Trailing ellipsis stripped, translated, and "…" re-appended.
     *   4. "%s" pattern keys (longest first); captured parts are translated recursively.
     *   5. Fallback: return bidi(original) so at least Persian runs get RTL wrapping.
     */
    fun dyn(text: String): String {
        if (text.isEmpty()) return text
        if (AppLanguage.current() == "en") return text
        // 1. Exact
        if (table.containsKey(text)) return t(text)
        // 2. Ellipsis variant: "..." (3 dots) and "…" (U+2026) are tried interchangeably.
        val trimmed = text.trim()
        val ellipsisSwap = when {
            trimmed.endsWith("...") -> trimmed.dropLast(3) + "…"
            trimmed.endsWith("…")    -> trimmed.dropLast(1) + "..."
            else                       -> null
        }
        if (ellipsisSwap != null && table.containsKey(ellipsisSwap)) return t(ellipsisSwap)
        // 3. Strip a trailing ellipsis and retry; re-append the ellipsis so the visual dots stay.
        val base = trimmed.removeSuffix("…").removeSuffix("...")
        // Only tried when an ellipsis was actually removed. "…" is added back even if "..." was
        // the one stripped.
        if (base != trimmed && table.containsKey(base)) return t(base) + "…"
        // 4. Static "%s" pattern keys (longest first).
        for ((re, key) in patterns) {
            // The anchored pattern means find only succeeds when the whole trimmed text matches.
            val m = re.find(trimmed) ?: continue
            // Captured values are translated recursively. The bidi step in tf strips their marks
            // and wraps the result again.
            val args = m.groupValues.drop(1).map { dyn(it) }
            return tf(key, *args.toTypedArray())
        }
        // 5. Last resort: wrap Persian runs in RTL isolation so rendering is correct.
        return bidi(text)
    }

    // ── Language-independent lookups ────
    //
    // These bypass the current-language switch and read the table directly.

    /** English text for a key, regardless of current language. Falls back to the key itself. */
    fun inEnglish(key: String): String = table[key]?.first ?: key

    /** Persian text for a key, regardless of current language. Falls back to the key itself. */
    fun inPersian(key: String): String = table[key]?.second?.takeIf { it.isNotBlank() } ?: key

    /** Translated format string; replaces "%s" placeholders and wraps result in bidi isolation. */
    fun tf(english: String, vararg args: Any): String {
        // "%d" is treated like "%s", so both kinds of placeholder take arguments in order, and
        // every argument is turned into a string with toString().
        val fmt = raw(english).replace("%d", "%s")
        val parts = fmt.split("%s")
        val sb = StringBuilder()
        parts.forEachIndexed { i, part ->
            sb.append(part.replace("%%", "%"))
            // Extra arguments are dropped, and a missing argument leaves an empty spot. For
            // example, "A %s B %s" with one argument gives "A x B ".
            if (i < args.size && i < parts.size - 1) sb.append(args[i].toString())
        }
        return bidi(sb.toString())
    }
}
