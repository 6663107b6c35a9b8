package com.pelritix.vpn

import java.security.MessageDigest

/**
 * Hides what must not leave the device in logs and crash reports: tokens, passwords, keys and
 * UUIDs, credentials in URLs, e-mail addresses and IP addresses (loopback stays readable).
 * Everything it hides becomes a fixed marker, so a redacted text can be redacted again unchanged.
 */
object LogRedactor {
    private val SECRET_FIELD = Regex(
        "(?i)\\b(token|access_token|refresh_token|password|passwd|pass|pwd|secret|private_key|privatekey|auth|authorization|credential|uuid|pubkey|key|psk|sni_key)(\"?\\s*[=:]\\s*\"?)([^\\s\"',;&}]+)"
    )
    private val BEARER = Regex("(?i)\\b(bearer|basic)\\s+[A-Za-z0-9._~+/=-]+")
    private val URL_USERINFO = Regex("([a-zA-Z][a-zA-Z0-9+.-]*://)[^/\\s@]+@")
    private val UUID = Regex("\\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\b")
    private val LONG_TOKEN = Regex("\\b[A-Za-z0-9_+/=-]{32,}\\b")
    private val EMAIL = Regex("\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\\b")
    private val IPV4 = Regex("\\b(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}\\b")
    private val IPV6 = Regex("(?i)\\b(?:[0-9a-f]{1,4}:){2,7}[0-9a-f]{1,4}\\b")

    private const val HIDDEN = "<hidden>"

    /** A free text line: secrets, credentials, e-mails and addresses hidden. */
    fun redact(text: String): String {
        var out = SECRET_FIELD.replace(text) { it.groupValues[1] + it.groupValues[2] + HIDDEN }
        out = BEARER.replace(out) { it.groupValues[1] + " " + HIDDEN }
        out = URL_USERINFO.replace(out) { it.groupValues[1] + HIDDEN + "@" }
        out = EMAIL.replace(out, HIDDEN)
        return redactFrame(out)
    }

    /**
     * A stack frame or class name: only values that can hide inside one (UUIDs, long tokens,
     * addresses); dotted class names stay as they are.
     */
    fun redactFrame(text: String): String {
        var out = UUID.replace(text, HIDDEN)
        out = LONG_TOKEN.replace(out) { if (it.value == HIDDEN) it.value else HIDDEN }
        out = IPV4.replace(out) { if (it.value.startsWith("127.") || it.value == "0.0.0.0") it.value else "x.x.x.x" }
        out = IPV6.replace(out) { if (it.value == "::1") it.value else "x:x::x" }
        return out
    }

    /** A short tag for a node key that can't be turned back into the key. */
    fun nodeTag(key: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        return "node-" + digest.take(3).joinToString("") { "%02x".format(it) }
    }
}
