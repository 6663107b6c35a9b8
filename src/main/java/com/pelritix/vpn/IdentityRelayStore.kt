/*
 * Turns a server JSON response plus a local WireGuard key and optional certificate into a
 * TOML-style identity text, and installs several such texts to disk as one group.
 * installRelayedFiles stages each text, checks it with validIdentityFile, then swaps it in by
 * renaming. The checker reads values back with the same line pattern that field uses, so quoting
 * and key names must stay in step with relayToml.
 */
package com.pelritix.vpn

import android.util.Base64
import org.json.JSONObject
import java.io.File

internal object IdentityRelayStore {
    /**
     * Returns null as soon as any required object or value is missing or malformed, so callers get
     * either a complete text or nothing.
     */
    fun relayToml(
        response: JSONObject,
        privateKey: ByteArray,
        certificatePem: String,
        keyPem: String,
        certificateIssuedAt: Long,
    ): String? {
        val cfg = response.optJSONObject("config") ?: return null
        val iface = cfg.optJSONObject("interface") ?: return null
        val addresses = iface.optJSONObject("addresses") ?: return null
        val peers = cfg.optJSONArray("peers") ?: return null
        val peer = peers.optJSONObject(0) ?: return null
        val serverKey = peer.optString("public_key")
        // Invalid Base64 also gives null here, because decodedIfLength catches the decode failure.
        if (decodedIfLength(serverKey, 32) == null) return null
        val clientKey = cfg.optString("client_id")
        // A client_id that does not decode to exactly 3 bytes is written as an empty string rather
        // than rejecting the response.
        val clientId = decodedIfLength(clientKey, 3).orEmpty()
        if (privateKey.size != 32) return null

        val deviceId = response.optString("id")
        val accessToken = response.optString("token")
        val ipv4 = addresses.optString("v4")
        if (deviceId.isBlank() || accessToken.isBlank() || ipv4.isBlank()) return null
        // A certificateIssuedAt of 0 allows blank PEMs. Any other value needs both PEMs present,
        // with their header lines.
        if ((certificatePem.isBlank() || keyPem.isBlank()) && certificateIssuedAt != 0L) return null
        if (certificateIssuedAt != 0L &&
            (!certificatePem.contains("BEGIN CERTIFICATE") || !keyPem.contains("BEGIN PRIVATE KEY"))
        ) return null

        val account = response.optJSONObject("account")
        val services = cfg.optJSONObject("services")
        val endpoint = peer.optJSONObject("endpoint")?.optString("v4").orEmpty().substringBefore(':')
        return buildString {
            appendLine("device_id = ${quoted(deviceId)}")
            appendLine("access_token = ${quoted(accessToken)}")
            appendLine("cert_pem = ${quoted(certificatePem)}")
            appendLine("key_pem = ${quoted(keyPem)}")
            appendLine("cert_issued_at = $certificateIssuedAt")
            appendLine("ipv4 = ${quoted(ipv4)}")
            appendLine("ipv6 = ${quoted(addresses.optString("v6"))}")
            appendLine("wg_private_key = ${quoted(Base64.encodeToString(privateKey, Base64.NO_WRAP))}")
            appendLine("wg_peer_public_key = ${quoted(serverKey)}")
            appendLine("client_id = ${quoted(clientId)}")
            appendLine("organization = ${quoted(account?.optString("organization").orEmpty())}")
            appendLine("gateway_proxy = ${quoted(services?.optString("http_proxy").orEmpty())}")
            appendLine("assigned_endpoint = ${quoted(endpoint)}")
        }
    }

    // Stages every file first, then swaps them in; on any failure the originals are restored.
    fun installRelayedFiles(files: List<Pair<File, String>>): Boolean {
        // These lists record how far the install got, so the catch block undoes only the steps
        // that actually happened.
        val staged = mutableListOf<Pair<File, File>>()
        val backups = mutableListOf<Pair<File, File>>()
        val installed = mutableListOf<File>()
        return try {
            for ((file, content) in files) {
                val next = File(file.parentFile, "${file.name}.relay-new")
                next.writeText(content)
                // Files whose name contains "masque" also need certificate material and a positive
                // cert_issued_at.
                if (!validIdentityFile(next, file.name.contains("masque"))) error("invalid staged identity")
                staged += file to next
            }
            for ((file, next) in staged) {
                val backup = File(file.parentFile, "${file.name}.relay-old")
                if (file.exists()) {
                    // A leftover .relay-old file means an earlier restore never finished. It is
                    // never overwritten, and finding one triggers rollback.
                    if (backup.exists()) error("previous relay recovery pending")
                    if (!file.renameTo(backup)) error("identity backup failed")
                    backups += file to backup
                }
                if (!next.renameTo(file)) error("identity install failed")
                installed += file
            }
            // Backups are removed only after every file has been installed.
            backups.forEach { it.second.delete() }
            true
        } catch (_: Exception) {
            // Newly installed files are deleted and the backups are renamed back. A file that had
            // no earlier version ends up absent.
            installed.forEach { it.delete() }
            backups.forEach { (file, backup) -> backup.renameTo(file) }
            false
        } finally {
            // Staged files that were renamed into place no longer exist, so only unused staging
            // copies are removed here.
            staged.forEach { it.second.delete() }
        }
    }

    fun validIdentityFile(file: File, masque: Boolean): Boolean {
        return try {
            val text = file.readText()
            // If cert_issued_at is 0, the value relayToml writes when there is no certificate, the
            // check fails for masque files.
            !field(text, "device_id").isNullOrBlank() &&
                !field(text, "access_token").isNullOrBlank() &&
                !field(text, "ipv4").isNullOrBlank() &&
                validKey(text, "wg_private_key", 32) &&
                validKey(text, "wg_peer_public_key", 32) &&
                (!masque || (
                    text.contains("BEGIN CERTIFICATE") &&
                        text.contains("BEGIN PRIVATE KEY") &&
                        (field(text, "cert_issued_at")?.toLongOrNull()?.let { it > 0 } == true))
                )
        } catch (_: Exception) {
            false
        }
    }

    private fun validKey(text: String, name: String, length: Int): Boolean = try {
        // A missing field becomes "", which decodes to 0 bytes and fails the length check.
        Base64.decode(field(text, name).orEmpty(), Base64.DEFAULT).size == length
    } catch (_: Throwable) {
        false
    }

    // Reads a `key = "string"` or `key = 123` line; returns the string or the number text.
    private fun field(text: String, key: String): String? {
        // In multiline mode the pattern matches a whole line. Group 1 captures a quoted value with
        // its escapes left undecoded, so "a\nb" comes back with a literal backslash. Group 2
        // captures digits.
        val regex = Regex("""(?m)^\s*${Regex.escape(key)}\s*=\s*(?:"((?:[^"\\]|\\.)*)"|(\d+))\s*$""")
        val match = regex.find(text) ?: return null
        // An empty quoted value leaves both groups empty, so the result is "".
        return match.groupValues[1].ifEmpty { match.groupValues[2] }
    }

    /**
     * Backslashes are doubled first, so the backslashes added for quotes and newlines are not
     * doubled again.
     */
    private fun quoted(value: String): String =
        "\"${value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")}\""

    private fun decodedIfLength(value: String, length: Int): String? = try {
        if (Base64.decode(value, Base64.DEFAULT).size == length) value else null
    } catch (_: Throwable) {
        null
    }
}
