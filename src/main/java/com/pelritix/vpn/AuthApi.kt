/*
 * Sends JSON requests to one backend and maps each reply onto a sealed result type for login,
 * token checks, config download, resolver calls, usage and probe reports, log upload, password
 * change and logout. Public calls start a Thread that runs a blocking helper and post the result
 * to the main looper through mainHandler. Every helper goes through postJson or getJsonBlocking
 * into exchange, which walks the routes from buildRoutes under one deadline and stores the
 * answering route in lastGoodKey, so the next buildRoutes puts that route first. Name-based routes
 * use HttpURLConnection, while fixed-IP routes speak HTTP/1.0 over a raw TLS socket. Calling init
 * first supplies the Context used for network listing, version fields and the AUTH_API_BASE
 * override.
 */
package com.pelritix.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.Reader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.security.cert.Certificate
import javax.net.SocketFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Minimal HTTPS client for the backend. Blocking work runs on background
 * threads; callbacks are delivered on the main thread.
 *
 * Each request tries, per candidate network, the name-based route first
 * and then the hardcoded-IP routes (SNI=host). The route that last
 * answered is moved to the front for later requests. All routes of one
 * request share a total time budget.
 *
 * Route labels in the logs: `dns` = name-based connection, `ip` = the
 * hardcoded-address connection.
 */
object AuthApi {

    /**
     * Result of loginBlocking. NetworkError only comes from an exception thrown on the worker
     * thread; any server answer, even a non-JSON one, becomes Failed or Success.
     */
    sealed class LoginResult {
        data class Success(
            val token: String,
            val accountExpiresAt: String?,
            val dataUsedBytes: Long? = null,
        ) : LoginResult()
        /**
         * message is already user-facing text from messageFor or a fixed string, not a server
         * error code.
         */
        data class Failed(val message: String) : LoginResult()
        object NetworkError : LoginResult()
    }

    private const val TAG = "AuthApi"

    /** Primary domain; requests go to host:[PORT] with SNI=host. */
    private val HOSTS get() = listOf(base()?.host ?: "api.backend.example")

    /** Hardcoded IP for the DNS-free path (SNI=host). */
    private val FALLBACK_IPS get() = listOf(base()?.host ?: "203.0.113.20")

    /** Scheme and port of every route; with plain http the IP routes go by URL too. */
    private val SCHEME get() = base()?.scheme ?: "https"
    /**
     * Like HOSTS, FALLBACK_IPS and SCHEME, this getter re-reads the prefs on every access, so a
     * changed AUTH_API_BASE applies to the next route plan. A URI without an explicit port reports
     * -1, so takeIf falls back to 443, even for an http base.
     */
    private val PORT get() = base()?.port?.takeIf { it > 0 } ?: 443

    /**
     * The "AUTH_API_BASE" setting ("settings" prefs), e.g. "http://127.0.0.1:8080": its host
     * stands for [HOSTS] and [FALLBACK_IPS] alike. Unset, the fixed values apply.
     */
    private fun base(): URI? = context()?.getSharedPreferences("settings", Context.MODE_PRIVATE)
        ?.getString("AUTH_API_BASE", null)?.takeIf { it.isNotBlank() }?.let { URI(it) }

    /**
     * SPKI SHA-256 pins (Base64) of the server certificate chain. An empty
     * set disables pinning.
     */
    private val PINS: Set<String> = emptySet()

    /** The only paths [resolverApiBlocking] may reach. */
    private val RESOLVER_PATHS = setOf(
        "/resolver_operator.php",
        "/report_resolvers.php",
        "/get_resolvers.php",
    )

    /**
     * Per-attempt limits in milliseconds: connectTimeout bounds the TCP connect and readTimeout
     * bounds each blocking read. With failover several attempts can run, and TOTAL_BUDGET_MS is
     * checked only between them.
     */
    private const val CONNECT_TIMEOUT_MS = 8000
    private const val READ_TIMEOUT_MS = 15000

    /**
     * Caps on the decoded body in characters: 256 KiB by default, and 1 MiB for the config
     * download and resolver calls.
     */
    private const val DEFAULT_MAX_RESPONSE_CHARS = 256 * 1024
    private const val NANAPRO_MAX_RESPONSE_CHARS = 1024 * 1024

    /**
     * Hard cap on one request exchange across ALL failover routes; later
     * routes are skipped once this budget is spent.
     */
    private const val TOTAL_BUDGET_MS = 35_000L

    /**
     * Every callback is posted here, so callers receive their result on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Application context for network listing + app-version fields. */
    @Volatile private var appContext: Context? = null

    /**
     * Keeps the application context rather than the caller's, so an Activity passed in is not held
     * by this singleton.
     */
    fun init(context: Context) { appContext = context.applicationContext }

    /**
     * Identity of the route that last answered, so it is tried first for the
     * rest of the session. Volatile and only ever replaced after a success.
     */
    @Volatile private var lastGoodKey: String? = null

    /**
     * Runs loginBlocking on a new thread. Any exception, including "no route" or a malformed
     * AUTH_API_BASE, becomes NetworkError.
     */
    fun login(
        username: String,
        password: String,
        callback: (LoginResult) -> Unit,
    ) {
        Thread {
            val result = try {
                loginBlocking(username, password)
            } catch (e: Exception) {
                Log.w(TAG, "login failed: ${e.javaClass.simpleName}")
                LoginResult.NetworkError
            }
            // Each path reaches this post, so the callback runs exactly once per call.
            mainHandler.post { callback(result) }
        }.start()
    }

    /**
     * Posts the credentials plus the app version to /login.php. A non-JSON reply is mapped by its
     * status, ok=false by its error code through messageFor, and ok=true still needs a non-empty
     * token.
     */
    private fun loginBlocking(username: String, password: String): LoginResult {
        val body = JSONObject().apply {
            put("username", username)
            put("password", password)
            putAppVersion()
        }
        val response = postJson("/login.php", body)
        val json = response.json
        // No JSON reply: 429 means too many attempts.
        if (json == null) {
            if (response.code == 429) {
                return LoginResult.Failed(messageFor("too_many_attempts"))
            }
            // messageFor("") falls through to its generic retry text.
            return LoginResult.Failed(messageFor(""))
        }
        // optBoolean defaults to false, so a JSON reply without "ok" counts as a failed login.
        if (!json.optBoolean("ok", false)) {
            return LoginResult.Failed(messageFor(json.optString("error")))
        }
        val token = json.optString("token", "")
        if (token.isEmpty()) {
            return LoginResult.Failed("پاسخ نامعتبر از سرور دریافت شد")
        }

        // Expiry and data use stay null when the keys are absent or JSON null, through the helpers
        // further down.
        return LoginResult.Success(
            token = token,
            accountExpiresAt = json.optNullableString("account_expires_at"),
            dataUsedBytes = json.optNullableLong("data_used_bytes"),
        )
    }

    /**
     * Same thread-and-post pattern as login, with exceptions mapped to VerifyResult.NetworkError.
     */
    fun verify(
        token: String,
        callback: (VerifyResult) -> Unit,
    ) {
        Thread {
            val result = try {
                verifyBlocking(token)
            } catch (e: Exception) {
                Log.w(TAG, "verify failed: ${e.javaClass.simpleName}")
                VerifyResult.NetworkError
            }
            mainHandler.post { callback(result) }
        }.start()
    }

    /**
     * Invalid is returned only for a 401 without JSON or an explicit valid=false with a
     * non-transient error. Every other outcome is NetworkError, so a caller can keep its session
     * while the server cannot be reached.
     */
    private fun verifyBlocking(token: String): VerifyResult {
        val body = JSONObject().apply {
            put("token", token)
            putAppVersion()
        }
        val response = postJson("/verify.php", body)
        val code = response.code
        val json = response.json
        // 429 & co.: a throttled check is not evidence of revocation.
        if (code == 429 || code >= 500) return VerifyResult.NetworkError
        // For example, a 401 with an HTML body gives Invalid, while a 403 with an HTML body gives
        // NetworkError.
        if (json == null) {
            return if (code == 401) VerifyResult.Invalid else VerifyResult.NetworkError
        }
        // valid must be explicitly true; a reply missing the key goes to the else branch.
        return if (json.optBoolean("valid", false)) {
            VerifyResult.Valid(
                username = json.optNullableString("username"),
                accountExpiresAt = json.optNullableString("account_expires_at"),
                dataUsedBytes = json.optNullableLong("data_used_bytes"),
                nanaPremium = json.optBoolean("nana_premium", false),
            )
        } else {
            // optString returns "" for a missing key, so a reply with no error code counts as
            // Invalid.
            when (json.optString("error")) {
                // Transient server-side conditions.
                "server_error", "rate_limited", "too_many_attempts" ->
                    VerifyResult.NetworkError
                else -> VerifyResult.Invalid
            }
        }
    }

    /**
     * nanaPremium is false whenever the reply lacks the field.
     */
    sealed class VerifyResult {
        data class Valid(
            val username: String?,
            val accountExpiresAt: String?,
            val dataUsedBytes: Long? = null,
            val nanaPremium: Boolean = false,
        ) : VerifyResult()
        object Invalid : VerifyResult()
        object NetworkError : VerifyResult()
    }

    /**
     * Needs no try here, because fetchNanaProConfigsBlocking catches every Exception itself.
     */
    fun fetchNanaProConfigs(
        token: String,
        etag: String?,
        callback: (NanaProConfigsResult) -> Unit,
    ) {
        Thread {
            val result = fetchNanaProConfigsBlocking(token, etag)
            mainHandler.post { callback(result) }
        }.start()
    }

    /** Blocking NaNa Pro config download. */
    fun fetchNanaProConfigsBlocking(
        token: String,
        etag: String?,
    ): NanaProConfigsResult = try {
        // Uses the 1 MiB cap. The etag is sent only when non-empty, so a first fetch without one
        // asks for the full body.
        parseNanaProConfigs(
            postJson(
                path = "/nanapro_configs.php",
                body = JSONObject().apply {
                    put("token", token)
                    if (!etag.isNullOrEmpty()) put("etag", etag)
                },
                maxResponseChars = NANAPRO_MAX_RESPONSE_CHARS,
            )
        )
    } catch (e: Exception) {
        // Logs only the exception class name through ConnectionLog.
        ConnectionLog.record("AuthApi nanapro_configs failed: ${e.javaClass.simpleName}")
        NanaProConfigsResult.NetworkError
    }

    /**
     * Checks run in order. A missing etag returns Unavailable before "changed" is read, so
     * NotModified and Updated always carry a non-empty etag.
     */
    private fun parseNanaProConfigs(raw: ApiResponse): NanaProConfigsResult {
        // Without JSON the HTTP status decides: 401 means the session is gone, 429 means
        // throttled, and anything else means Unavailable.
        val json = raw.json ?: return when (raw.code) {
            401 -> NanaProConfigsResult.SessionInvalid
            429 -> NanaProConfigsResult.RateLimited
            else -> NanaProConfigsResult.Unavailable
        }
        if (!json.optBoolean("ok", false)) {
            return when (json.optString("error")) {
                "nanapro_not_enabled" -> NanaProConfigsResult.AccessDenied
                "invalid_session" -> NanaProConfigsResult.SessionInvalid
                "rate_limited" -> NanaProConfigsResult.RateLimited
                else -> NanaProConfigsResult.Unavailable
            }
        }
        val etag = json.optString("etag", "")
        if (etag.isEmpty()) return NanaProConfigsResult.Unavailable
        // "changed" defaults to true, so a reply without it must include configs. For example,
        // {"ok":true,"etag":"x","changed":false} gives NotModified("x").
        if (!json.optBoolean("changed", true)) return NanaProConfigsResult.NotModified(etag)
        val configs = json.optString("configs", "")
        // configs is passed on as the raw string; this code does not parse it.
        if (configs.isEmpty()) return NanaProConfigsResult.Unavailable
        return NanaProConfigsResult.Updated(configs, etag)
    }

    /**
     * Resolver endpoint client (resolver_operator.php /
     * report_resolvers.php / get_resolvers.php). Only paths in
     * [RESOLVER_PATHS] are accepted. Never throws; bounded JSON replies
     * over the normal failover routes.
     */
    fun resolverApiBlocking(
        path: String,
        body: JSONObject,
        maxChars: Int = NANAPRO_MAX_RESPONSE_CHARS,
    ): ResolverApi {
        // The path allow-list is checked before any network work, and a refused path returns
        // Unavailable, not NetworkError.
        if (path !in RESOLVER_PATHS) return ResolverApi.Unavailable
        return try {
            val response = postJson(path, body, maxChars)
            // Maps a non-JSON status the same way parseNanaProConfigs does.
            val json = response.json ?: return when (response.code) {
                401 -> ResolverApi.SessionInvalid
                429 -> ResolverApi.RateLimited
                else -> ResolverApi.Unavailable
            }
            // On ok=true the whole reply object goes to the caller, which reads the
            // endpoint-specific fields itself.
            if (json.optBoolean("ok", false)) {
                ResolverApi.Ok(json)
            } else when (json.optString("error")) {
                "invalid_session" -> ResolverApi.SessionInvalid
                "rate_limited" -> ResolverApi.RateLimited
                else -> ResolverApi.Unavailable
            }
        } catch (e: Exception) {
            // The path is part of the log line, so failures of the three resolver endpoints can be
            // told apart.
            ConnectionLog.record("AuthApi $path failed: ${e.javaClass.simpleName}")
            ResolverApi.NetworkError
        }
    }

    /**
     * Ok is a plain class, so two Ok values compare by reference, not by their JSON.
     */
    sealed class ResolverApi {
        class Ok(val json: JSONObject) : ResolverApi()
        object SessionInvalid : ResolverApi()
        object RateLimited : ResolverApi()
        object Unavailable : ResolverApi()
        object NetworkError : ResolverApi()
    }

    sealed class NanaProConfigsResult {
        /**
         * body holds the server's configs string unchanged, and etag holds the value to send back
         * on the next fetch.
         */
        data class Updated(val body: String, val etag: String) : NanaProConfigsResult()
        data class NotModified(val etag: String) : NanaProConfigsResult()
        object AccessDenied : NanaProConfigsResult()
        object SessionInvalid : NanaProConfigsResult()
        object RateLimited : NanaProConfigsResult()
        object Unavailable : NanaProConfigsResult()
        object NetworkError : NanaProConfigsResult()
    }

    /** Ends the session on the server (best-effort, no callback). */
    fun logout(token: String) {
        // Fire-and-forget with the default failover. Any exception is swallowed, and no result
        // reaches the caller.
        Thread {
            try {
                postJson("/logout.php", JSONObject().apply { put("token", token) })
            } catch (_: Exception) {
            }
        }.start()
    }

    /** Outcome of a report, distinguishing a revoked session from an
     *  ordinary failure. */
    sealed class ReportResult {
        object Accepted : ReportResult()
        object Failed : ReportResult()
        object SessionInvalid : ReportResult()
    }

    /**
     * Posts a byte delta to /report_usage.php. report_id is added only when non-empty. Nothing is
     * posted back when callback is null.
     */
    fun reportUsage(
        token: String,
        deltaBytes: Long,
        callback: ((ReportResult) -> Unit)? = null,
        reportId: String? = null,
    ) {
        Thread {
            val result = try {
                val body = JSONObject().apply {
                    put("token", token)
                    put("bytes", deltaBytes)
                    if (!reportId.isNullOrEmpty()) put("report_id", reportId)
                    putAppVersion()
                }
                // Usage reports use only the first route (no failover).
                val response = postJson("/report_usage.php", body, failover = false)
                // The session check runs first, so a 401 yields SessionInvalid even if the body
                // says ok.
                if (
                    response.code == 401 ||
                    response.json?.optString("error") == "invalid_session"
                ) {
                    ReportResult.SessionInvalid
                } else if (
                    response.json?.optBoolean("ok", false) == true &&
                    response.code in 200..299
                ) {
                    ReportResult.Accepted
                } else {
                    ReportResult.Failed
                }
            } catch (_: Exception) {
                ReportResult.Failed
            }
            callback?.let { cb -> mainHandler.post { cb(result) } }
        }.start()
    }

    /** Sends a national-network probe report over the failover routes. */
    fun reportNationalNet(
        token: String,
        state: String,
        report: NationalNetProbe.Report,
        network: String,
        carrier: String?,
        device: String?,
        callback: ((ReportResult) -> Unit)? = null,
    ) {
        // Unlike reportUsage, this report uses the full failover plan.
        Thread {
            val result = try {
                val body = JSONObject().apply {
                    put("token", token)
                    put("state", state)
                    put("reason", report.reason)
                    put("rounds", report.rounds)
                    put("domestic", JSONArray(report.domesticAnswered))
                    put("foreign", JSONArray(report.foreignAnswered))
                    put("network", network)
                    // carrier and device are left out of the body when null or blank.
                    if (!carrier.isNullOrBlank()) put("carrier", carrier)
                    if (!device.isNullOrBlank()) put("device", device)
                    putAppVersion()
                }
                val response = postJson("/report_national_net.php", body)
                if (
                    response.code == 401 ||
                    response.json?.optString("error") == "invalid_session"
                ) {
                    ReportResult.SessionInvalid
                } else {
                    // "accepted" defaults to true, so only an explicit accepted=false turns a 2xx
                    // ok reply into Failed.
                    val accepted = response.json?.optBoolean("ok", false) == true &&
                        response.code in 200..299 &&
                        response.json?.optBoolean("accepted", true) == true
                    if (accepted) ReportResult.Accepted else ReportResult.Failed
                }
            } catch (_: Exception) {
                ReportResult.Failed
            }
            callback?.let { cb -> mainHandler.post { cb(result) } }
        }.start()
    }

    /** Server-side outcome of a log upload (callback runs on the main thread). */
    sealed class UploadLogResult {
        object Success : UploadLogResult()
        object NetworkError : UploadLogResult()
        /** [message] is a user-facing Persian message. */
        data class Failed(val message: String) : UploadLogResult()
    }

    /**
     * Upload [log] for a logged-in [token]. Bounded response, with failover
     * like other API calls.
     */
    fun uploadLog(
        token: String,
        log: String,
        callback: (UploadLogResult) -> Unit,
    ) {
        // Sends the log under the token. A reply that is not JSON is turned into a JSONException,
        // so it lands in NetworkError with connection failures, as a retryable case.
        Thread {
            val result = try {
                val body = JSONObject().apply {
                    put("token", token)
                    put("log", log)
                }
                val json = postJson("/upload_log.php", body).json
                    ?: throw JSONException("non-JSON reply")
                if (json.optBoolean("ok", false)) {
                    UploadLogResult.Success
                } else {
                    // Server error codes become user-facing text through uploadMessageFor.
                    UploadLogResult.Failed(uploadMessageFor(json.optString("error")))
                }
            } catch (e: Exception) {
                // Connect failure (network cut, timeout, …) → retryable.
                Log.w(TAG, "uploadLog failed: ${e.javaClass.simpleName}")
                UploadLogResult.NetworkError
            }
            mainHandler.post { callback(result) }
        }.start()
    }

    /**
     * Unlike the other results, Failed carries the raw server code; the caller picks the message.
     */
    sealed class ChangePasswordResult {
        object Success : ChangePasswordResult()
        object NetworkError : ChangePasswordResult()
        object SessionInvalid : ChangePasswordResult()
        /** [code] is a server error code the caller maps to a Persian message. */
        data class Failed(val code: String) : ChangePasswordResult()
    }

    /**
     * Change the panel password for the logged-in [token]. Bounded response,
     * with failover like other authed calls.
     */
    fun changePassword(
        token: String,
        currentPassword: String,
        newPassword: String,
        callback: (ChangePasswordResult) -> Unit,
    ) {
        Thread {
            val result = try {
                changePasswordBlocking(token, currentPassword, newPassword)
            } catch (e: Exception) {
                Log.w(TAG, "changePassword failed: ${e.javaClass.simpleName}")
                ChangePasswordResult.NetworkError
            }
            mainHandler.post { callback(result) }
        }.start()
    }

    /**
     * Posts both passwords to /change_password.php. The error code goes back unchanged, except
     * invalid_session, which gets its own result.
     */
    private fun changePasswordBlocking(
        token: String,
        currentPassword: String,
        newPassword: String,
    ): ChangePasswordResult {
        val body = JSONObject().apply {
            put("token", token)
            put("current_password", currentPassword)
            put("new_password", newPassword)
            putAppVersion()
        }
        val response = postJson("/change_password.php", body)
        val code = response.code
        val json = response.json
        // No JSON reply: map the HTTP status.
        if (json == null) {
            return when (code) {
                401 -> ChangePasswordResult.SessionInvalid
                // A throttled non-JSON reply reuses the code the server sends for too many
                // attempts, so the caller shows one message for both cases.
                429 -> ChangePasswordResult.Failed("too_many_attempts")
                else -> ChangePasswordResult.Failed("")
            }
        }
        // Only an explicit ok=true counts as success; a missing key falls to the error handling
        // below.
        if (json.optBoolean("ok", false)) return ChangePasswordResult.Success
        val error = json.optString("error")
        return if (error == "invalid_session") {
            ChangePasswordResult.SessionInvalid
        } else {
            ChangePasswordResult.Failed(error)
        }
    }

    /**
     * Unknown or empty codes fall through to the last, generic entry.
     */
    private fun uploadMessageFor(error: String): String = when (error) {
        "invalid_session" -> "نشست شما معتبر نیست؛ لطفاً دوباره وارد شوید"
        "invalid_input" -> "درخواست نامعتبر بود"
        "log_too_large" -> "حجم لاگ بیش از حد مجاز است"
        "too_many_uploads" -> "تعداد ارسال‌های اخیر بیش از حد مجاز است؛ کمی بعد دوباره امتحان کنید"
        else -> "ارسال لاگ ناموفق بود، لطفاً دوباره تلاش کنید"
    }

    /**
     * The empty code passed for non-JSON replies lands in the else branch here.
     */
    private fun messageFor(error: String): String = when (error) {
        "invalid_credentials" -> "نام کاربری یا رمز عبور اشتباه است"
        "account_expired" -> "اعتبار حساب شما به پایان رسیده است"
        "too_many_attempts" -> "تعداد تلاش‌ها بیش از حد مجاز است، کمی بعد دوباره امتحان کنید"
        "invalid_input" -> "نام کاربری یا رمز عبور نامعتبر است"
        else -> "ورود ناموفق بود، لطفاً دوباره تلاش کنید"
    }

    /**
     * Unlike optString, gives null for a missing key or a JSON null instead of an empty string, so
     * callers can tell "absent" from a value.
     */
    private fun JSONObject.optNullableString(name: String): String? =
        if (has(name) && !isNull(name)) getString(name) else null

    /**
     * optLong yields 0 for a value that is not numeric; only a missing key or JSON null gives
     * null.
     */
    private fun JSONObject.optNullableLong(name: String): Long? =
        if (has(name) && !isNull(name)) optLong(name) else null

    /**
     * A context from init takes precedence. Otherwise AppLanguage.appContext is used, and any
     * Throwable from reading it gives null.
     */
    private fun context(): Context? = appContext ?: try {
        AppLanguage.appContext
    } catch (_: Throwable) {
        null
    }

    /** Android app version label + machine code, sent so the admin panel
     *  can see which version each user runs. Best-effort, never fatal. */
    private fun appVersionName(): String {
        // Without a context this returns "", so putAppVersion leaves out both fields.
        val ctx = context() ?: return ""
        return try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Uses longVersionCode from API 28 (P) on and the int versionCode before that; any failure
     * gives 0.
     */
    private fun appVersionCode(): Long {
        return try {
            val ctx = context() ?: return 0L
            val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
            else @Suppress("DEPRECATION") info.versionCode.toLong()
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * Both version fields are added together, and only when a name is known, so app_version_code
     * never appears alone.
     */
    private fun JSONObject.putAppVersion() {
        val name = appVersionName()
        if (name.isNotEmpty()) {
            put("app_version", name)
            put("app_version_code", appVersionCode())
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    // Transport: bounded, failover-capable JSON requests.
    // ──────────────────────────────────────────────────────────────────────

    private class ApiResponse(val code: Int, val json: JSONObject?)

    /** One connection attempt = (underlying network, host, dial-IP?). */
    private class Route(val network: Network?, val host: String, val ip: String?) {
        /**
         * Stable identity used to match lastGoodKey across calls. For example, the name route on
         * the default network is "0|host|" and its IP route is "0|host|ip". A route whose network
         * handle changes no longer matches.
         */
        val key: String
            get() = "${network?.networkHandle ?: 0L}|$host|${ip ?: ""}"
        /**
         * Used only in ConnectionLog lines.
         */
        val label: String
            get() = if (ip == null) "dns" else "ip"
    }

    /**
     * Networks that have the internet capability. A null entry (the default
     * network) is added when none are found or when a VPN network is present.
     */
    private fun candidateNetworks(): List<Network?> {
        // The VPN check comes first in the when, so a VPN network is never itself a candidate; it
        // only sets hasVpn.
        val internet = ArrayList<Network?>()
        var hasVpn = false
        try {
            val cm = context()
                ?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm != null) {
                // Networks without capabilities are skipped. A listing failure is logged, and the
                // default-network fallback below still applies.
                for (net in cm.allNetworks) {
                    val caps = cm.getNetworkCapabilities(net) ?: continue
                    when {
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> hasVpn = true
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ->
                            internet.add(net)
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "listing networks failed: ${e.javaClass.simpleName}")
        }
        // null means the connection goes over the default network. For example, Wi-Fi plus a VPN
        // yields [wifi, null], and an empty listing yields [null].
        if (internet.isEmpty() || hasVpn) internet.add(null)
        return internet
    }

    /** Network host pairs (host first, IP fallback second) + sticky winner. */
    private fun buildRoutes(): List<Route> {
        // Order example: networks [A, null] with one host and one IP give A/dns, null/dns, A/ip,
        // null/ip, so every name route is tried before any IP route.
        val networks = candidateNetworks()
        val routes = ArrayList<Route>()
        // Name-based routes on every candidate network first.
        for (network in networks) {
            for (host in HOSTS) {
                routes.add(Route(network, host, null))
            }
        }
        // Then the hardcoded IPs with SNI=host.
        for (network in networks) {
            for (host in HOSTS) {
                for (ip in FALLBACK_IPS) {
                    routes.add(Route(network, host, ip))
                }
            }
        }
        // The sticky route moves to the front. At index 0 it is already first, and index -1 (its
        // network is gone or the base changed) leaves the order unchanged.
        val sticky = lastGoodKey
        if (sticky != null) {
            val index = routes.indexOfFirst { it.key == sticky }
            if (index > 0) routes.add(0, routes.removeAt(index))
        }
        return routes
    }

    /** GET with the ordinary failover; throws unless HTTP 200 with a JSON body. */
    fun getJsonBlocking(
        path: String,
        connectMs: Int = CONNECT_TIMEOUT_MS,
        readMs: Int = READ_TIMEOUT_MS,
        budgetMs: Long = TOTAL_BUDGET_MS,
        maxChars: Int = 512 * 1024,
    ): JSONObject {
        // GET with full failover and caller-set limits. exchange returns on 401 or 429 without
        // JSON, and any non-200 status, including those, is thrown here as IOException "HTTP
        // <code>".
        val response = exchange(
            method = "GET",
            path = path,
            payload = null,
            maxResponseChars = maxChars,
            failover = true,
            connectTimeoutMs = connectMs,
            readTimeoutMs = readMs,
            totalBudgetMs = budgetMs,
        )
        val json = response.json
        if (response.code != 200 || json == null) {
            throw IOException("HTTP ${response.code}")
        }
        return json
    }

    /**
     * The body is serialized to UTF-8 once, and the same bytes are reused for each route attempt;
     * the timeouts and total budget are always the defaults.
     */
    private fun postJson(
        path: String,
        body: JSONObject,
        maxResponseChars: Int = DEFAULT_MAX_RESPONSE_CHARS,
        failover: Boolean = true,
    ): ApiResponse {
        val content = body.toString().toByteArray(Charsets.UTF_8)
        return exchange(
            method = "POST",
            path = path,
            payload = content,
            maxResponseChars = maxResponseChars,
            failover = failover,
            connectTimeoutMs = CONNECT_TIMEOUT_MS,
            readTimeoutMs = READ_TIMEOUT_MS,
            totalBudgetMs = TOTAL_BUDGET_MS,
        )
    }

    /**
     * Tries the routes in order until one gives a usable answer. The route plan is built on every
     * call, so network changes and a new AUTH_API_BASE take effect at once.
     */
    private fun exchange(
        method: String,
        path: String,
        payload: ByteArray?,
        maxResponseChars: Int,
        failover: Boolean,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        totalBudgetMs: Long,
    ): ApiResponse {
        val plan = buildRoutes()
        // With failover off only one route is attempted.
        val routes = if (failover) plan else plan.take(1)
        // Deadline in nanoTime units: for example, 35 000 ms becomes 35 000 000 000 ns added to
        // now.
        val deadline = System.nanoTime() + totalBudgetMs * 1_000_000L
        var lastError: Exception? = null
        var lastResponse: ApiResponse? = null
        for ((attempted, route) in routes.withIndex()) {
            // The first route always runs. A later route starts only before the deadline, but an
            // attempt already started is bounded only by its own timeouts.
            if (attempted > 0 && System.nanoTime() > deadline) break
            try {
                // With a scheme other than https, IP routes also go through sendByName, which puts
                // route.ip into the URL. The raw TLS path is used only for https with an IP.
                val response = if (route.ip == null || SCHEME != "https") {
                    sendByName(
                        route,
                        method,
                        path,
                        payload,
                        maxResponseChars,
                        connectTimeoutMs,
                        readTimeoutMs,
                    )
                } else {
                    sendToIp(
                        route,
                        method,
                        path,
                        payload,
                        maxResponseChars,
                        connectTimeoutMs,
                        readTimeoutMs,
                    )
                }
                // A parsed answer, 401 or 429 ends the failover.
                if (response.json != null || response.code == 401 || response.code == 429) {
                    // Only these answers update lastGoodKey, so a route returning a non-JSON 5xx
                    // never becomes sticky.
                    lastGoodKey = route.key
                    return response
                }
                // Keeps the most recent non-JSON reply, so a 502 page can still be returned, with
                // its status, if every later route throws.
                lastResponse = response
            } catch (e: Exception) {
                lastError = e
                ConnectionLog.record("AuthApi route ${route.label} failed: ${e.javaClass.simpleName}")
            }
        }
        // Without any response the exchange throws; otherwise the last
        // non-JSON response is returned.
        return lastResponse ?: throw lastError ?: IOException("no route")
    }

    /** Connect to host:[PORT] (SNI=host), [SCHEME] (HTTPS by default), bounded. */
    private fun sendByName(
        route: Route,
        method: String,
        path: String,
        payload: ByteArray?,
        maxResponseChars: Int,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): ApiResponse {
        // For a dns route route.ip is null, so the URL host is the domain. Under plain http an IP
        // route places the IP here.
        val url = URL(SCHEME, route.ip ?: route.host, PORT, path)
        // Network.openConnection binds the request to that network; null uses the process default.
        val connection = (
            if (route.network != null) route.network.openConnection(url)
            else url.openConnection()
            ) as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.doOutput = payload != null
            connection.useCaches = false
            // Redirects are not followed, so a 3xx comes back as a non-JSON response and exchange
            // moves on to the next route.
            connection.instanceFollowRedirects = false
            if (payload != null) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Fixed-length mode sends a Content-Length header instead of chunking the upload.
                connection.setFixedLengthStreamingMode(payload.size)
            }
            connection.setRequestProperty("Accept", "application/json")

            // Connects before writing, so the certificates can be checked against the pins before
            // the body, which may carry a token or password, is sent.
            connection.connect()
            checkPins((connection as? HttpsURLConnection)?.serverCertificates)
            if (payload != null) {
                connection.outputStream.use { it.write(payload) }
            }

            // Reading responseCode sends the request and reads the status line. Non-2xx bodies
            // come from errorStream, so JSON error replies such as a 401 with an error code are
            // still parsed.
            val code = connection.responseCode
            val stream = if (code in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            // A null stream becomes "", which parseJson turns into null.
            val text = stream?.let {
                it.bufferedReader(Charsets.UTF_8).use { reader ->
                    readBounded(reader, maxResponseChars)
                }
            }.orEmpty()
            return ApiResponse(code, parseJson(text))
        } finally {
            // In finally, so the connection is released even when readBounded throws for an
            // oversized body.
            connection.disconnect()
        }
    }

    /**
     * Raw TLS socket to a hardcoded IP with SNI=host. The certificate is
     * still verified against [Route.host] via the hostname verifier and
     * checked against the pins.
     */
    private fun sendToIp(
        route: Route,
        method: String,
        path: String,
        payload: ByteArray?,
        maxResponseChars: Int,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): ApiResponse {
        // Only IP routes reach this method, so this guard does not trip for routes from
        // buildRoutes.
        val ip = route.ip ?: throw IOException("no ip")

        // Bind the raw socket to the route's network when one is set;
        // otherwise use the default socket factory.
        val factory: SocketFactory = route.network?.socketFactory
            ?: SocketFactory.getDefault()
        // The socket is created unconnected so the connect timeout can be applied below.
        val socket = factory.createSocket()
        var ssl: SSLSocket? = null
        try {
            socket.soTimeout = readTimeoutMs
            socket.connect(
                InetSocketAddress(InetAddress.getByName(ip), PORT),
                connectTimeoutMs,
            )
            // Layers TLS over the connected socket. Passing route.host sets SNI to the domain, and
            // autoClose=true makes closing ssl also close the socket.
            val tlsFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
            ssl = tlsFactory.createSocket(
                socket,
                route.host,
                PORT,
                true,
            ) as SSLSocket
            ssl.soTimeout = readTimeoutMs
            // An explicit handshake lets the host and pin checks finish before any request bytes
            // are written.
            ssl.startHandshake()

            // The IP replaces the DNS answer, never the TLS identity: the
            // server certificate must match the domain we addressed.
            val verifier = HttpsURLConnection.getDefaultHostnameVerifier()
            // A plain SSLSocket does not check the hostname itself, so the default
            // HttpsURLConnection verifier is run here against the session.
            if (!verifier.verify(route.host, ssl.session)) {
                throw SSLPeerUnverifiedException("certificate does not match host")
            }
            checkPins(ssl.session.peerCertificates)

            // HTTP/1.0 with Connection: close makes the server mark the body's end by closing,
            // which is what the read loop and parseHttp10 rely on.
            val head = buildString {
                append("$method $path HTTP/1.0\r\n")
                append("Host: ${route.host}\r\n")
                append("Accept: application/json\r\n")
                if (payload != null) {
                    append("Content-Type: application/json; charset=utf-8\r\n")
                    append("Content-Length: ${payload.size}\r\n")
                }
                append("Connection: close\r\n\r\n")
            }
            val out = ssl.outputStream
            out.write(head.toByteArray(Charsets.US_ASCII))
            if (payload != null) out.write(payload)
            out.flush()

            val raw = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            // Byte limit covering the headers plus a body that decodes to at most the character
            // cap. For example, 256 KiB characters gives 512 KiB + 16 KiB = 540 672 bytes.
            val limit = maxResponseChars * 2 + 16 * 1024
            val input = ssl.inputStream
            try {
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before writing, so the buffer never grows past the limit.
                    if (raw.size() + read > limit) throw IOException("response too large")
                    raw.write(buffer, 0, read)
                }
            } catch (e: SSLException) {
                // A TLS error after data arrived is treated as end of stream.
                if (raw.size() == 0) throw e
            }
            // The character cap is checked again on the decoded body inside parseHttp10.
            return parseHttp10(raw.toByteArray(), maxResponseChars)
        } finally {
            // Both closes ignore errors. Closing socket also covers the case where TLS setup
            // failed before ssl was assigned.
            try {
                ssl?.close()
            } catch (_: Exception) {
            }
            try {
                socket.close()
            } catch (_: Exception) {
            }
        }
    }

    /** Minimal HTTP/1.0 reply parser (identity body, read-until-close). */
    private fun parseHttp10(data: ByteArray, maxResponseChars: Int): ApiResponse {
        // Finds the first CRLFCRLF. The loop bound size-4 keeps index+3 in range, and input
        // shorter than 4 bytes ends as "malformed reply".
        val size = data.size
        var splitAt = -1
        var index = 0
        while (index <= size - 4) {
            if (data[index] == '\r'.code.toByte() &&
                data[index + 1] == '\n'.code.toByte() &&
                data[index + 2] == '\r'.code.toByte() &&
                data[index + 3] == '\n'.code.toByte()
            ) {
                splitAt = index
                break
            }
            index += 1
        }
        if (splitAt < 0) throw IOException("malformed reply")
        // ISO-8859-1 maps every byte to one character, so header decoding never fails.
        val head = String(data, 0, splitAt, Charsets.ISO_8859_1)
        // For example, "HTTP/1.1 200 OK" splits on spaces into [HTTP/1.1, 200, OK], and the second
        // token gives 200. A missing or non-numeric token throws.
        val code = head.substringBefore("\r\n").split(' ').getOrNull(1)?.toIntOrNull()
            ?: throw IOException("bad status line")
        if (head.contains("transfer-encoding: chunked", ignoreCase = true)) {
            // We never advertise HTTP/1.1; a chunked reply means something
            // unexpected in between — treat it as a failed route.
            throw IOException("unexpected chunked reply")
        }
        // The body starts after the four separator bytes and is decoded as UTF-8.
        val body = String(data, splitAt + 4, size - splitAt - 4, Charsets.UTF_8)
        // length counts UTF-16 units, the same measure readBounded uses for the name-based route.
        if (body.length > maxResponseChars) throw IOException("response too large")
        return ApiResponse(code, parseJson(body))
    }

    /** Enforce certificate pins on every connection. If [PINS] is empty pinning
     *  is disabled. */
    private fun checkPins(chain: Array<Certificate>?) {
        // With pins set, the chain passes when any certificate in it matches, whether leaf,
        // intermediate or root.
        if (PINS.isEmpty()) return
        val digest = MessageDigest.getInstance("SHA-256")
        // A null chain is treated as empty and so ends in a pin mismatch when pins are set.
        for (certificate in chain ?: emptyArray()) {
            // Hashes the encoded public key (SubjectPublicKeyInfo). digest() resets the
            // MessageDigest, so one instance serves each certificate in turn.
            val pin = Base64.encodeToString(
                digest.digest(certificate.publicKey.encoded),
                Base64.NO_WRAP,
            )
            if (PINS.contains(pin)) return
        }
        throw SSLPeerUnverifiedException("certificate pin mismatch")
    }

    /** Parse a JSON body; null when the body is not valid JSON. */
    private fun parseJson(text: String): JSONObject? = try {
        // An empty body or a top-level JSON array also throws JSONException here, and so gives
        // null.
        JSONObject(text)
    } catch (_: JSONException) {
        null
    }

    /** Read an API response, rejecting bodies larger than [maxResponseChars]. */
    private fun readBounded(reader: Reader, maxResponseChars: Int): String {
        // The size is checked before each append, so the builder never exceeds the cap. For
        // example, with a cap of 262 144 a body of 262 145 characters fails on its last chunk.
        val builder = StringBuilder()
        val buffer = CharArray(8 * 1024)
        while (true) {
            val read = reader.read(buffer)
            if (read < 0) break
            if (builder.length + read > maxResponseChars) {
                throw IOException("response too large")
            }
            builder.append(buffer, 0, read)
        }
        return builder.toString()
    }
}
