package com.pelritix.vpn

/** Bridge-line helpers for Tor's pluggable transports. */
object TorBridges {
    /**
     * Bytes of [line]'s transport arguments (its key=value words) as Tor sends them to the
     * transport: each escaped ('\' and ';' get a backslash) and joined with ';', carried in the
     * SOCKS username and password fields, which together hold 510 bytes.
     */
    fun socksArgsLength(line: String): Int =
        line.trim().split(Regex("""\s+""")).drop(1).filter { '=' in it }
            .joinToString(";") { it.replace("\\", "\\\\").replace(";", "\\;") }
            .toByteArray(Charsets.UTF_8).size
}
