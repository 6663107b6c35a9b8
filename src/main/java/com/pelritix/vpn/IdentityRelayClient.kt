/*
 * Provisions tunnel identities by registering freshly generated keys with a device-registration
 * API and turning each reply into a TOML configuration. provision maps a protocol name to one or
 * more identity methods and skips any method whose file already holds a valid identity. For each
 * remaining method it tries the relay endpoints in order through enroll, whose requests are
 * HMAC-signed by request, and falls back to enrollDirect, which calls the API itself through
 * apiRequest over several host or edge-IP routes. Results are staged in memory and handed to
 * installRelayedFiles in a single call, only after every method has succeeded. The cancelled
 * callback is polled between network steps.
 */
package com.pelritix.vpn

import android.content.Context
import android.os.Build
import android.util.Base64
import java.io.File
import java.io.StringWriter
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.util.io.pem.PemObject
import org.bouncycastle.util.io.pem.PemWriter
import org.json.JSONObject

object IdentityRelayClient {
    private const val PREFS = "identity_relay"
    private const val INSTALL_ID = "install_id"
    /**
     * Used for both the connect and the read timeout of every client built by client(); relay
     * requests use CONNECT_TIMEOUT_MS and READ_TIMEOUT_MS instead.
     */
    private const val DIRECT_API_TIMEOUT_MS = 20_000
    const val CONNECT_TIMEOUT_MS = 8_000
    const val READ_TIMEOUT_MS = 16_000
    /**
     * Serves twice: as the EC curve name for key generation and as the key_type value sent when
     * the key is uploaded.
     */
    private const val KEY_TYPE_MASQUE = "secp256r1"
    private const val TUNNEL_TYPE_MASQUE = "masque"
    // Settings named after each constant ("host[:port]"; edges comma-separated), these by default.
    private val API_PRIMARY get() = setting("API_PRIMARY", "api.devices.cloudflare.com")
    private val API_LEGACY get() = setting("API_LEGACY", "api.cloudflareclient.com")
    /**
     * Each edge address becomes one extra route in apiRoutes that connects there while still
     * naming the primary host; being getters, these re-read settings on every access.
     */
    private val API_EDGES get() = setting("API_EDGES", "104.24.4.6,104.18.0.6").split(',').map { it.trim() }

    /**
     * Falls back to the default when the preferences cannot be obtained (the runCatching swallows
     * the failure) or the key is absent.
     */
    private fun setting(key: String, default: String): String =
        runCatching { AppLanguage.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE) }.getOrNull()
            ?.getString(key, null) ?: default

    /**
     * error carries a short status even on success, e.g. "identity stored".
     */
    data class Outcome(val success: Boolean, val error: String)

    fun provision(
        context: Context,
        protocol: String,
        cancelled: () -> Boolean = { false },
    ): Outcome {
        // Matching is case-insensitive, so "WG" works; e.g. "wow" yields wireguard then secondary,
        // giving aether.toml and aether-secondary.toml. An unknown name returns before any network
        // work.
        val methods = when (protocol.lowercase()) {
            "wg", "wireguard" -> listOf("wireguard")
            "masque" -> listOf("masque")
            "wow", "gool" -> listOf("wireguard", "secondary")
            "mim" -> listOf("masque", "masque-secondary")
            else -> return Outcome(false, "unknown identity method")
        }
        // Pairs of target file and TOML; nothing is written until the loop ends, so a failure on
        // the second method also leaves the first method's new identity unwritten.
        val staged = mutableListOf<Pair<File, String>>()
        val primaryOut = File(context.filesDir, "aether.toml")
        for (method in methods) {
            if (cancelled()) return Outcome(false, "cancelled")
            val out = when (method) {
                "masque" -> File(context.filesDir, "aether-masque.toml")
                "masque-secondary" -> File(context.filesDir, "aether-masque-secondary.toml")
                "secondary" -> File(context.filesDir, "aether-secondary.toml")
                else -> primaryOut
            }
            // Re-running provisions only what is missing; if every method is skipped,
            // installRelayedFiles receives an empty list.
            if (IdentityRelayStore.validIdentityFile(out, method.startsWith("masque"))) continue
            val masque = method.startsWith("masque")
            var toml: String? = null
            var error = "relay unavailable"
            // The relay ladder runs only when a relay secret is present; otherwise the loop is
            // empty and the direct API is the sole path.
            for (endpoint in if (relaySecret() == null) emptyList() else ENDPOINT_LADDER) {
                if (cancelled()) return Outcome(false, "cancelled")
                try {
                    val hop = enroll(context, endpoint, masque)
                    toml = IdentityRelayStore.relayToml(
                        hop.response,
                        hop.wgPrivate,
                        hop.cert,
                        hop.key,
                        hop.issued,
                    )
                    // An unusable reply does not stop the ladder; the next endpoint is tried, and
                    // since enroll generates new keys on each call, no keys are reused.
                    if (toml == null) error = "invalid relay account response"
                    if (toml != null) break
                } catch (exception: Exception) {
                    // Only the last endpoint's error survives, truncated to 100 characters.
                    error = exception.message?.take(100) ?: exception.javaClass.simpleName
                }
            }
            if (toml == null) {
                if (cancelled()) return Outcome(false, "cancelled")
                try {
                    val hop = enrollDirect(context, masque)
                    toml = IdentityRelayStore.relayToml(
                        hop.response,
                        hop.wgPrivate,
                        hop.cert,
                        hop.key,
                        hop.issued,
                    )
                    if (toml == null) error = "invalid direct API response"
                } catch (exception: Exception) {
                    // Combines both failures, e.g. "relay=relay HTTP 403; api=api 400"; without a
                    // relay secret the first part reads "relay unavailable".
                    error = "relay=" + error + "; api=" + (exception.message?.take(100) ?: exception.javaClass.simpleName)
                }
            }
            // One failed method aborts the whole call, discarding whatever was already staged.
            if (toml == null) return Outcome(false, error)
            staged.add(out to toml)
        }
        // Last cancellation check, so a cancel that arrives during the final enrollment still
        // prevents any write.
        if (cancelled()) return Outcome(false, "cancelled")
        return if (IdentityRelayStore.installRelayedFiles(staged)) {
            Outcome(true, "identity stored")
        } else {
            Outcome(false, "could not store identity")
        }
    }

    /**
     * wgPrivate is the raw 32-byte X25519 private key; for WireGuard-only hops cert and key are
     * empty and issued is 0.
     */
    private data class Hop(
        val response: JSONObject,
        val wgPrivate: ByteArray,
        val cert: String,
        val key: String,
        val issued: Long,
    )

    /**
     * A new client is built per request. Routing through an edge IP works by changing only name
     * resolution: the URL keeps the API hostname, so the TLS name check still uses that hostname.
     */
    private fun client(connectHost: String): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(DIRECT_API_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
        .readTimeout(DIRECT_API_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
        .dns(
            object : Dns {
                // When routing through an edge IP, resolve the API hostnames to that IP.
                override fun lookup(hostname: String): List<InetAddress> =
                    if (connectHost != API_PRIMARY && connectHost != API_LEGACY &&
                        (hostname == API_PRIMARY || hostname == API_LEGACY)
                    ) {
                        // For an IP literal such as an edge address, getByName parses it without a
                        // network lookup.
                        listOf(InetAddress.getByName(connectHost))
                    } else {
                        Dns.SYSTEM.lookup(hostname)
                    }
            },
        )
        .build()

    /**
     * Generated once and persisted, so every registration from this install sends the same value;
     * a blank stored value is treated as absent and replaced.
     */
    private fun installId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = prefs.getString(INSTALL_ID, null)
        if (!existing.isNullOrBlank()) return existing
        // A UUID without hyphens gives 32 hex characters; apply() writes asynchronously.
        return UUID.randomUUID().toString().replace("-", "")
            .also { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(INSTALL_ID, it).apply() }
    }

    /**
     * connectHost is where the socket goes; host is the name used in the URL and the Host header.
     */
    private data class ApiRoute(val connectHost: String, val host: String)

    private val jsonType = "application/json; charset=UTF-8".toMediaType()

    /**
     * Order is primary, legacy, then each edge; the three default settings give four routes.
     */
    private fun apiRoutes(): List<ApiRoute> =
        listOf(ApiRoute(API_PRIMARY, API_PRIMARY), ApiRoute(API_LEGACY, API_LEGACY)) +
            API_EDGES.map { ApiRoute(it, API_PRIMARY) }

    /**
     * Registers a fresh X25519 public key through one relay endpoint, makes sure the account is
     * enabled, and for masque also uploads a new P-256 key.
     */
    private fun enroll(context: Context, endpoint: String, masque: Boolean): Hop {
        val privateKey = X25519PrivateKeyParameters(SecureRandom())
        val wgPublic = ByteArray(32).also { privateKey.generatePublicKey().encode(it, 0) }
        val wgPrivate = ByteArray(32).also { privateKey.encode(it, 0) }
        val registration = JSONObject().apply {
            put("key", Base64.encodeToString(wgPublic, Base64.NO_WRAP))
            put("install_id", installId(context))
            put("fcm_token", "")
            // Locale.US keeps the digits ASCII; the pattern yields milliseconds and a zone offset
            // such as +02:00.
            put("tos", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(Date()))
            put("model", Build.MODEL)
            put("serial_number", installId(context))
            put("os_version", "")
            put("key_type", "curve25519")
            put("tunnel_type", "wireguard")
            put("locale", Locale.getDefault().toString())
        }.toString()
        val response = request(endpoint, "POST", REGISTER_PATH, registration, null)
        // The id is placed into the PATCH path and the certificate CN, so anything but letters,
        // digits, "_" and "-" is rejected, and so is an empty id.
        val id = response.optString("id").takeIf { Regex("[A-Za-z0-9_-]+").matches(it) }
            ?: throw IllegalStateException("invalid device id")
        val token = response.optString("token").ifEmpty { throw IllegalStateException("missing token") }
        // The enable PATCH is sent only when registration did not already report the account
        // enabled, and its reply must confirm it.
        if (!response.optBoolean("warp_enabled", false)) {
            val enabled = request(
                endpoint,
                "PATCH",
                "$ENROLL_PATH_PREFIX$id",
                JSONObject().put("warp_enabled", true).toString(),
                token,
            )
            if (!enabled.optBoolean("warp_enabled", false)) throw IllegalStateException("WARP was not enabled")
        }
        // The TOML is built from the registration reply, not from any PATCH reply.
        if (!masque) return Hop(response, wgPrivate, "", "", 0L)
        val pair = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec(KEY_TYPE_MASQUE), SecureRandom())
        }.generateKeyPair()
        // notBefore is set one minute back to tolerate clock skew and notAfter 365 days ahead,
        // e.g. issuedAt 1000 gives 940 to 31,537,000 seconds; subject and issuer match, so the
        // certificate is self-signed.
        val issuedAt = System.currentTimeMillis() / 1000L
        val subject = X500Name("CN=$id")
        val builder = JcaX509v3CertificateBuilder(
            subject,
            BigInteger(128, SecureRandom()),
            Date((issuedAt - 60L) * 1000L),
            Date((issuedAt + 365L * 24L * 60L * 60L) * 1000L),
            subject,
            pair.public,
        )
        val signer = JcaContentSignerBuilder("SHA256withECDSA").build(pair.private)
        val certificate = JcaX509CertificateConverter().getCertificate(builder.build(signer))
        // This PATCH's reply is ignored; only an exception from request stops the enrollment.
        request(
            endpoint,
            "PATCH",
            "$ENROLL_PATH_PREFIX$id",
            JSONObject().apply {
                // PublicKey.encoded is the DER SubjectPublicKeyInfo, sent as base64 without line
                // breaks.
                put("key", Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP))
                put("key_type", KEY_TYPE_MASQUE)
                put("tunnel_type", TUNNEL_TYPE_MASQUE)
            }.toString(),
            token,
        )
        return Hop(response, wgPrivate, certificate.pem(), pair.private.encoded.pkcs8Pem(), issuedAt)
    }

    /**
     * Repeats enroll's steps, but every call goes to the API through apiRequest; a change to one
     * flow has to be mirrored in the other.
     */
    private fun enrollDirect(context: Context, masque: Boolean): Hop {
        val privateKey = X25519PrivateKeyParameters(SecureRandom())
        val wgPublic = ByteArray(32).also { privateKey.generatePublicKey().encode(it, 0) }
        val wgPrivate = ByteArray(32).also { privateKey.encode(it, 0) }
        val registration = JSONObject().apply {
            put("key", Base64.encodeToString(wgPublic, Base64.NO_WRAP))
            put("install_id", installId(context))
            put("fcm_token", "")
            put("tos", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(Date()))
            put("model", Build.MODEL)
            put("serial_number", installId(context))
            put("os_version", "")
            put("key_type", "curve25519")
            put("tunnel_type", "wireguard")
            put("locale", Locale.getDefault().toString())
        }.toString()
        val response = apiRequest("POST", REGISTER_PATH, registration, null)
        val id = response.optString("id").takeIf { Regex("[A-Za-z0-9_-]+").matches(it) }
            ?: throw IllegalStateException("invalid device id")
        val token = response.optString("token").ifEmpty { throw IllegalStateException("missing token") }
        if (!response.optBoolean("warp_enabled", false)) {
            val enabled = apiRequest(
                "PATCH",
                "$ENROLL_PATH_PREFIX$id",
                JSONObject().put("warp_enabled", true).toString(),
                token,
            )
            if (!enabled.optBoolean("warp_enabled", false)) throw IllegalStateException("WARP was not enabled")
        }
        if (!masque) return Hop(response, wgPrivate, "", "", 0L)
        val pair = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec(KEY_TYPE_MASQUE), SecureRandom())
        }.generateKeyPair()
        val issuedAt = System.currentTimeMillis() / 1000L
        val subject = X500Name("CN=$id")
        val builder = JcaX509v3CertificateBuilder(
            subject,
            BigInteger(128, SecureRandom()),
            Date((issuedAt - 60L) * 1000L),
            Date((issuedAt + 365L * 24L * 60L * 60L) * 1000L),
            subject,
            pair.public,
        )
        val signer = JcaContentSignerBuilder("SHA256withECDSA").build(pair.private)
        val certificate = JcaX509CertificateConverter().getCertificate(builder.build(signer))
        apiRequest(
            "PATCH",
            "$ENROLL_PATH_PREFIX$id",
            JSONObject().apply {
                put("key", Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP))
                put("key_type", KEY_TYPE_MASQUE)
                put("tunnel_type", TUNNEL_TYPE_MASQUE)
            }.toString(),
            token,
        )
        return Hop(response, wgPrivate, certificate.pem(), pair.private.encoded.pkcs8Pem(), issuedAt)
    }

    /**
     * Tries each route once, in order, and returns the first successful JSON. A 429 or 5xx reply
     * waits and then moves on to the next route, not the same one. Any other non-HTML error throws
     * ApiRejected at once, while an HTML error page counts as a route failure.
     */
    private fun apiRequest(method: String, path: String, body: String, token: String?): JSONObject {
        var lastError = "API unavailable"
        var retryAttempt = 0
        for (route in apiRoutes()) {
            try {
                val request = Request.Builder()
                    .url("https://${route.host}$path")
                    .header("Host", route.host)
                    .header("User-Agent", "WARP for Android")
                    .header("CF-Client-Version", "a-6.35-4471")
                    .apply { token?.let { header("Authorization", "Bearer $it") } }
                    .method(method, body.toRequestBody(jsonType))
                    .build()
                client(route.connectHost).newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    if (response.isSuccessful) return JSONObject(text)
                    // Retry-After is read as seconds, capped at 30 and converted to ms; a missing
                    // or non-numeric value gives 0.
                    val retryAfterMs = response.header("Retry-After")?.toLongOrNull()
                        ?.coerceAtMost(30L)?.times(1000L) ?: 0L
                    lastError = "api ${response.code}"
                    if (response.code == 429 || response.code >= 500) {
                        val backoffMs = if (retryAfterMs > 0L) {
                            retryAfterMs
                        } else {
                            // Without Retry-After the wait grows per route: 900, 1800, 3600, 7200,
                            // then 14400 ms; because the shift stops at 4, the 15-second cap is
                            // never reached.
                            minOf(15_000L, 900L * (1L shl minOf(retryAttempt, 4)))
                        }
                        Thread.sleep(backoffMs)
                    } else if (!text.trimStart().startsWith("<")) {
                        throw ApiRejected(lastError)
                    }
                }
            } catch (exception: ApiRejected) {
                // The API itself refused the request: another route would get the same answer.
                throw exception
            } catch (exception: Exception) {
                lastError = exception.message?.take(120) ?: exception.javaClass.simpleName
            } finally {
                // Counts every route, including those that threw, so the backoff keeps growing
                // along the route list.
                retryAttempt += 1
            }
        }
        // Reached after all routes fail; it carries the last route's status or exception message.
        throw IllegalStateException(lastError)
    }

    /**
     * A distinct type lets the catch below rethrow definitive rejections instead of falling
     * through to the generic handler.
     */
    private class ApiRejected(message: String) : IllegalStateException(message)

    /**
     * Wraps the key's DER bytes (PKCS#8 for PrivateKey.encoded) in a PRIVATE KEY block; use closes
     * the writer, flushing it into the StringWriter.
     */
    private fun ByteArray.pkcs8Pem(): String = StringWriter().also { stream ->
        PemWriter(stream).use { it.writeObject(PemObject("PRIVATE KEY", this)) }
    }.toString()
    private fun Any.pem(): String = StringWriter().also { stream ->
        JcaPEMWriter(stream).use { it.writeObject(this) }
    }.toString()

    /**
     * Resolved by reflection on every call; a missing class or field, a non-string value or a
     * blank value yields null.
     */
    private fun relaySecret(): String? = runCatching {
        val field = Class.forName("com.pelritix.vpn.BuildConfig")
            .getField("IDENTITY_RELAY_HMAC_B64")
        (field.get(null) as? String)?.takeIf { it.isNotBlank() }
    }.getOrNull()

    /**
     * Prefix plus device id forms the per-device path used by both PATCH requests.
     */
    const val ENROLL_PATH_PREFIX = "/v0a4471/reg/"
    const val REGISTER_PATH = "/v0a4471/reg"
    const val AUTH_TIMESTAMP = "X-MSN-Timestamp"
    const val AUTH_NONCE = "X-MSN-Nonce"
    const val AUTH_SIGNATURE = "X-MSN-Signature"
    const val AUTH_ALGORITHM = "HmacSHA256"

    const val RELAY_A = "https://identity-relay-a.example"
    const val RELAY_B = "https://identity-relay-b.example"

    /**
     * Endpoints in the order provision tries them.
     */
    val ENDPOINT_LADDER = listOf(RELAY_A, RELAY_B)

    // Requests to the relay are signed with an HMAC over method, path, timestamp, nonce and body.
    private fun request(endpoint: String, method: String, path: String, body: String, token: String?): JSONObject {
        // At most two attempts, and only the first may wait and retry after a 429 or 5xx.
        repeat(2) { attempt ->
            val timestamp = System.currentTimeMillis().toString()
            // 16 random bytes give a 32-character hex nonce; each attempt gets a new nonce and
            // timestamp, so the signature is new too.
            val nonce = ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
            // Fields are joined by newlines, e.g. "POST\n/v0a4471/reg\n<ms>\n<nonce>\n{...}"; the
            // body bytes signed are the same UTF-8 bytes written below.
            val canonical = "$method\n$path\n$timestamp\n$nonce\n$body"
            val mac = Mac.getInstance(AUTH_ALGORITHM)
            // The secret is base64-decoded into the HMAC key; without one the request throws
            // before any connection is opened.
            mac.init(SecretKeySpec(Base64.decode(relaySecret() ?: throw IllegalStateException("no relay key"), Base64.DEFAULT), AUTH_ALGORITHM))
            // HMAC-SHA256 yields 32 bytes, sent as 64 lowercase hex characters.
            val signature = mac.doFinal(canonical.toByteArray()).joinToString("") { "%02x".format(it) }
            val connection = URL("$endpoint$path").openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                connection.requestMethod = method
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("User-Agent", "WARP for Android")
                connection.setRequestProperty("CF-Client-Version", "a-6.35-4471")
                connection.setRequestProperty(AUTH_TIMESTAMP, timestamp)
                connection.setRequestProperty(AUTH_NONCE, nonce)
                connection.setRequestProperty(AUTH_SIGNATURE, signature)
                token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                connection.outputStream.use { it.write(body.toByteArray()) }
                val code = connection.responseCode
                if (code in 200..299) return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                if ((code == 429 || code >= 500) && attempt == 0) {
                    // Waits Retry-After seconds, capped at 30, or 1 second when the header is
                    // absent or non-numeric, then loops to re-sign.
                    Thread.sleep((connection.getHeaderField("Retry-After")?.toLongOrNull()?.coerceAtMost(30L) ?: 1L) * 1000)
                } else {
                    // Any other status, or a second 429 or 5xx, ends the request with the status
                    // code in the message.
                    throw IllegalStateException("relay HTTP $code")
                }
            } finally {
                // Runs on every path, including the early return on success.
                connection.disconnect()
            }
        }
        throw IllegalStateException("relay retry exhausted")
    }

}
