package com.pelritix.vpn

import android.content.Context
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.File
import java.security.cert.CertificateFactory

/**
 * The Slipstream server key: the server's certificate, which pins it, or the word "insecure"
 * for a deployment without pinning. A pinned certificate is stored as its DER in hex, a form
 * that survives the lower-casing profiles apply to every key.
 */
object SlipstreamKey {
    private const val BEGIN = "-----BEGIN CERTIFICATE-----"
    private const val END = "-----END CERTIFICATE-----"

    /** "insecure", or a certificate's DER in hex that parses as an X.509 certificate. */
    fun isValid(key: String): Boolean = key == "insecure" || isPinned(key)

    fun isPinned(key: String): Boolean = runCatching {
        CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der(key)))
    }.isSuccess

    /**
     * A pasted key in its stored form: "insecure" in any case, or the certificate's DER in
     * lower-case hex, from a PEM text (even when the paste lost its line breaks) or from hex
     * already. Null when it is neither.
     */
    fun normalize(raw: String): String? {
        val t = raw.trim()
        if (t.equals("insecure", ignoreCase = true)) return "insecure"
        if (t.matches(Regex("[0-9a-fA-F]+"))) return t.lowercase()
        if (!t.contains(BEGIN) || !t.contains(END)) return null
        val body = t.substringAfter(BEGIN).substringBefore(END).filter { !it.isWhitespace() }
        if (body.isEmpty()) return null
        return runCatching { Base64.decode(body, Base64.DEFAULT) }.getOrNull()?.joinToString("") { "%02x".format(it) }
    }

    /** Writes the pinned certificate as PEM (64-character lines) where the core can read it and returns the file. */
    fun writePemFile(c: Context, key: String): File =
        File(c.noBackupFilesDir, "slipstream_cert.pem").apply {
            writeText((listOf(BEGIN) + Base64.encodeToString(der(key), Base64.NO_WRAP).chunked(64) + END).joinToString("\n") + "\n")
        }

    /** The certificate's DER from its stored hex form. */
    private fun der(key: String): ByteArray = key.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
