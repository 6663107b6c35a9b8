package com.pelritix.vpn

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.File
import java.security.cert.CertificateFactory

/**
 * The Slipstream server key: the server's certificate in PEM, which pins it, or the word
 * "insecure" for a deployment without pinning.
 */
object SlipstreamKey {
    private const val BEGIN = "-----BEGIN CERTIFICATE-----"
    private const val END = "-----END CERTIFICATE-----"

    /** "insecure", or a PEM text that parses as an X.509 certificate. */
    fun isValid(key: String): Boolean = key == "insecure" || isPinned(key)

    fun isPinned(key: String): Boolean = key.startsWith(BEGIN) && runCatching {
        CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(key.toByteArray()))
    }.isSuccess

    /**
     * A pasted key in its stored form: "insecure" in any case, or the certificate re-wrapped as
     * PEM (64-character lines) even when the paste lost its line breaks. Null when it is neither.
     */
    fun normalize(raw: String): String? {
        val t = raw.trim()
        if (t.equals("insecure", ignoreCase = true)) return "insecure"
        if (!t.contains(BEGIN) || !t.contains(END)) return null
        val body = t.substringAfter(BEGIN).substringBefore(END).filter { !it.isWhitespace() }
        if (body.isEmpty()) return null
        return (listOf(BEGIN) + body.chunked(64) + END).joinToString("\n") + "\n"
    }

    /** Writes the pinned certificate where the core can read it and returns the file. */
    fun writePemFile(c: Context, key: String): File =
        File(c.noBackupFilesDir, "slipstream_cert.pem").apply { writeText(key) }
}
